/*
 * Launches the blocked-website screen from the intent BlockedWebsiteStore builds for a block id,
 * checks that it shows the no-details message, and checks that its back button starts
 * MainActivity. StandIn is started once for the whole class, and the test signs in a freshly
 * registered account before launching the screen.
 */
package com.melrelia.messagingapp.protection

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.screens.WebsiteBlockedActivity
import com.melrelia.messagingapp.vpn.BlockedWebsiteStore
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The block screen a block notice opens, for a block record this phone no longer holds. */
@RunWith(RobolectricTestRunner::class)
class WebsiteBlockedTest {
    /**
     * An empty rule, because ActivityScenario launches the activity and the rule only finds that
     * activity's Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        // JUnit 4 runs a @BeforeClass method only if it is static, which @JvmStatic gives this
        // companion function.
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    @Test
    fun expiredNoticeShowsNoDetailsAndLeadsBackToTheApp() {
        TestAccounts.signIn(TestAccounts.register("child"))
        val app = TestAccounts.context
        // Nothing in this test records a block under this id, so the screen has no details to show
        // for it.
        ActivityScenario.launch<WebsiteBlockedActivity>(BlockedWebsiteStore.intent(app, "expired-block")).use { scenario ->
            compose.onNodeWithText("Block details unavailable").assertExists()
            compose.onNodeWithTag("back_to_safety").performClick()
            // Robolectric records activity starts instead of running them, and nextStartedActivity
            // returns the start the back button made.
            scenario.onActivity { assertEquals(MainActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className) }
        }
    }
}
