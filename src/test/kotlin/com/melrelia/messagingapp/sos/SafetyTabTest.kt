/*
 * Starts MainActivity as a signed-in child, opens the safety hub, and drives its SOS button, its
 * walk timer with the countdown, and its permission health list. The guardian's view is read
 * through OtherPhone. Time passes on the main looper through passSeconds. Each test gets a fresh
 * family and its own launch of the app.
 */
package com.melrelia.messagingapp.sos

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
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

/** The child's Safety tab, from the app's start: the SOS button and the walk timer's countdown. */
@RunWith(RobolectricTestRunner::class)
class SafetyTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val family by lazy { TestAccounts.family() }
    private val guardian get() = family.first
    private val child get() = family.second

    /**
     * Kept so a test can move the activity through its lifecycle after changing grants or
     * settings.
     */
    private lateinit var screen: ActivityScenario<MainActivity>

    @Before
    fun childOnTheSafetyTab() {
        hostStart()
        TestAccounts.signIn(child)
        screen = ActivityScenario.launch(MainActivity::class.java)
        // Every test starts on the safety hub this button opens.
        compose.onNodeWithContentDescription("Open safety hub").performClick()
    }

    @Test
    fun safetyTabSosReachesTheGuardianAndOpensTheSosScreen() {
        compose.onNodeWithText("Send emergency SOS").performClick()

        // Polls the guardian's active list until exactly one event, the one this button raised, is
        // there.
        compose.awaitTrue { OtherPhone.active(guardian).size == 1 }
        val event = OtherPhone.active(guardian).single()
        assertEquals(child.userId, event.getJSONObject("owner").getString("id"))
        // Robolectric records the start of SosActiveActivity instead of showing it.
        assertEquals(SosActiveActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        // Waits up to 10 s for the shared SosStateStore to move the sender to its Active phase.
        compose.awaitTrue(10_000) { SosStateStore.sender.value.phase == SosSenderPhase.Active }
        compose.onNodeWithText("View SOS status").performScrollTo().assertExists()
    }

    @Test
    fun walkTimerEndsInACountdownThatEscalatesToAnSos() {
        compose.onNodeWithText("15 min").performScrollTo().performClick()
        compose.onNodeWithText("15:00 ACTIVE").performScrollTo().assertExists()

        // 14 minutes and 1 second into the 15-minute timer, the check-in countdown is showing but
        // the full 15 minutes have not run out.
        passSeconds(14 * 60 + 1)
        compose.onNodeWithText("SOS Check-in Active").assertExists()
        compose.onNodeWithText("TRIGGER IMMEDIATE SOS").performScrollTo().performClick()

        compose.awaitTrue { OtherPhone.active(guardian).size == 1 }
        val event = OtherPhone.active(guardian).single()
        // An SOS raised from the countdown is recorded with trigger timer.
        assertEquals("timer", event.getString("trigger"))
        compose.onNodeWithText("Timer not running").performScrollTo().assertExists()
    }

    @Test
    fun cancellingTheCountdownStopsTheTimerWithoutAnSos() {
        compose.onNodeWithText("15 min").performScrollTo().performClick()
        passSeconds(14 * 60 + 1)

        // A click on the slide label is enough to cancel the countdown here.
        compose.onNodeWithText("🛑 SLIDE TO CANCEL ALERT").performScrollTo().performClick()
        // Two more minutes take the clock to 16:01, past the timer's 15:00, which shows the cancel
        // left nothing to escalate.
        passSeconds(120)

        compose.onNodeWithText("Timer not running").performScrollTo().assertExists()
        assertEquals(SosSenderPhase.Idle, SosStateStore.sender.value.phase)
        assertEquals(emptyList<Any>(), OtherPhone.active(guardian))
    }

    @Test
    fun permissionListShowsEachGrantAndOpensItsSetting() {
        // Scrolls the first scrollable container until the Permission health row is in view.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Permission health"))
        // With the starting grants, two items need review, and the two changes below bring the
        // count to 0: precise location and this app's accessibility service.
        compose.onNodeWithText("2 need review").performClick()
        compose.onNodeWithText("Hardware SOS").performScrollTo().performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, lastOpened()?.action)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // The enabled-services setting is a colon-separated list. This one holds another app's
        // service and then this app's SosAccessibilityService, so the app has to find its own
        // entry among others.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Reader:${app.packageName}/.services.SosAccessibilityService")
        // Restarting and resuming the activity lets the list read the new grant and settings.
        screen.moveToState(Lifecycle.State.STARTED)
        screen.moveToState(Lifecycle.State.RESUMED)

        compose.onNodeWithText("0 need review").assertExists()
        // Three items read Allowed once both changes are in.
        assertEquals(3, compose.onAllNodesWithText("Allowed").fetchSemanticsNodes().size)
        compose.onNodeWithText("Usage Stats").performScrollTo().performClick()
        val usage = lastOpened()!!
        // Usage access must open its settings page with this package's URI; the action and the
        // data are compared together as one pair.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS to "package:${app.packageName}", usage.action to usage.dataString)
    }

    /**
     * Pops every recorded activity start and returns the newest one, or null when none was
     * recorded.
     */
    private fun lastOpened() = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()

    /** Lets [seconds] of the phone's clock pass, second by second. */
    private fun passSeconds(seconds: Int) = repeat(seconds) {
        // Advances one second per step, so the screen's per-second work runs at each step with the
        // clock at that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
