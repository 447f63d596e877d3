/*
 * Drives the child's SOS screen against an SOS that is already open. The setup signs the child in
 * and raises one through SosSender.triggerAndWait; the test then reads the event id from
 * SosStateStore, launches SosActiveActivity and walks the cancel flow. At each step it checks both
 * the screen text and the event's state, as OtherPhone reads it for the child or the guardian. The
 * order of clicks matters: nothing is cancelled until the false-alarm question has been confirmed.
 */
package com.melrelia.messagingapp.sos

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.TestAccounts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The child's SOS screen and cancelling from it. */
@RunWith(RobolectricTestRunner::class)
class SosScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The pair is used with first as the guardian and second as the child, matching the
     * destructuring in the test.
     */
    private val family by lazy { TestAccounts.family() }

    @Before
    fun childWithOpenSos() {
        hostStart()
        TestAccounts.signIn(family.second)
        // checkNotNull fails the setup when triggerAndWait returns null, so every test here starts
        // with an open SOS.
        checkNotNull(runBlocking { SosSender.triggerAndWait(app, "button") })
    }

    @Test
    fun sosScreenShowsTheAlertAndFalseAlarmCancelsItAfterConfirmation() {
        val (guardian, child) = family
        val id = SosStateStore.sender.value.event!!.id
        ActivityScenario.launch(SosActiveActivity::class.java)
        // The banner counts the guardians reached, and the family pair has one guardian, so it
        // reads 1.
        compose.onNodeWithText("SOS active · sent to 1 guardian").assertExists()
        compose.onNodeWithText(guardian.username!!).performScrollTo().assertExists()

        compose.onNodeWithText("I'm OK").performScrollTo().performClick()
        compose.onNodeWithText("Keep SOS active").performScrollTo().performClick()
        compose.onNodeWithText("False alarm").performScrollTo().performClick()
        compose.onNodeWithText("Cancel this SOS as a false alarm?").assertExists()
        // Until the dialog is confirmed, the event stays active, so asking the question alone
        // cancels nothing.
        assertEquals("active", OtherPhone.event(child, id).getString("state"))

        compose.onNodeWithText("Yes, confirm").performScrollTo().performClick()
        // Polls for up to 10 seconds. The guardian's copy of the event is checked before the local
        // sender phase.
        compose.awaitTrue(10_000) { OtherPhone.event(guardian, id).getString("state") == "cancelled" }
        compose.awaitTrue(10_000) { SosStateStore.sender.value.phase == SosSenderPhase.Cancelled }
        compose.onNodeWithText("SOS cancelled").assertExists()
        compose.onNodeWithText("Done").performScrollTo().performClick()
        // Done returns the sender state to Idle.
        compose.awaitTrue(5_000) { SosStateStore.sender.value.phase == SosSenderPhase.Idle }
    }
}
