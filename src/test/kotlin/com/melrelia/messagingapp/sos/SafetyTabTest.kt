package com.melrelia.messagingapp.sos

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.TestAccounts
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** F1: the child's Safety tab, from the app's start: the SOS button and the walk timer's countdown. */
@RunWith(RobolectricTestRunner::class)
class SafetyTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val family by lazy { TestAccounts.family() }
    private val guardian get() = family.first
    private val child get() = family.second

    @Before
    fun childOnTheSafetyTab() {
        hostStart()
        TestAccounts.signIn(child)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Open safety hub").performClick()
    }

    @Test
    fun safetyTabSosReachesTheGuardianAndOpensTheSosScreen() {
        compose.onNodeWithText("Send emergency SOS").performClick()

        compose.awaitTrue { OtherPhone.active(guardian).size == 1 }
        val event = OtherPhone.active(guardian).single()
        assertEquals(child.userId, event.getJSONObject("owner").getString("id"))
        assertEquals(SosActiveActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        compose.awaitTrue(10_000) { SosStateStore.sender.value.phase == SosSenderPhase.Active }
        compose.onNodeWithText("View SOS status").performScrollTo().assertExists()
    }

    @Test
    fun walkTimerEndsInACountdownThatEscalatesToAnSos() {
        compose.onNodeWithText("15 min").performScrollTo().performClick()
        compose.onNodeWithText("15:00 ACTIVE").performScrollTo().assertExists()

        passSeconds(14 * 60 + 1)
        compose.onNodeWithText("SOS Check-in Active").assertExists()
        compose.onNodeWithText("TRIGGER IMMEDIATE SOS").performScrollTo().performClick()

        compose.awaitTrue { OtherPhone.active(guardian).size == 1 }
        val event = OtherPhone.active(guardian).single()
        assertEquals("timer", event.getString("trigger"))
        compose.onNodeWithText("Timer not running").performScrollTo().assertExists()
    }

    @Test
    fun cancellingTheCountdownStopsTheTimerWithoutAnSos() {
        compose.onNodeWithText("15 min").performScrollTo().performClick()
        passSeconds(14 * 60 + 1)

        compose.onNodeWithText("🛑 SLIDE TO CANCEL ALERT").performScrollTo().performClick()
        passSeconds(120)

        compose.onNodeWithText("Timer not running").performScrollTo().assertExists()
        assertEquals(SosSenderPhase.Idle, SosStateStore.sender.value.phase)
        assertEquals(emptyList<Any>(), OtherPhone.active(guardian))
    }

    /** Lets [seconds] of the phone's clock pass, second by second. */
    private fun passSeconds(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
