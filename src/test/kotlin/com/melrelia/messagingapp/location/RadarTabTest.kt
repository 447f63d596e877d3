/*
 * Exercises the guardian's Radar tab in MainActivity with Compose tests. Phone is the outer rule,
 * so it uploads three child positions and signs the guardian in before the compose rule launches
 * the activity. shown waits for a text node and returns the first match. pickChild selects the
 * child by its "(64%)" entry, and await repeats a read inside compose's waitUntil until it is
 * non-null. The tests check the safe-zone lifecycle against the server, trail playback and turning
 * history off, and that the GPS and SOS pings reach a ChildSocket that listens as the child.
 */
package com.melrelia.messagingapp.location

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.api.LocationSyncSample
import com.melrelia.messagingapp.api.SocketManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The guardian's phone on the Radar tab, with a linked child who has reported positions. */
@RunWith(RobolectricTestRunner::class)
class RadarTabTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    private val family = TestAccounts.family()
    private val guardian get() = family.first
    private val child get() = family.second
    /**
     * Fixed per test instance, so all sample timestamps share one instant: 3_000_000 ms is 50
     * minutes ago, 1_800_000 is 30 minutes and 60_000 is one minute.
     */
    private val now = System.currentTimeMillis()

    /**
     * This rule is not annotated itself; it runs only through the chain below, inside Phone, so
     * the activity starts after the setup.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs Phone's before() first, then the compose rule.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Phone {
        // Three positions over the last hour, the latest with 64 % battery.
        runBlocking {
            TestAccounts.api.syncLocations(
                TestAccounts.bearer(child),
                listOf(
                    LocationSyncSample(51.500, -0.120, now - 3_000_000, 70),
                    LocationSyncSample(51.502, -0.118, now - 1_800_000, 67),
                    LocationSyncSample(51.504, -0.116, now - 60_000, 64),
                ),
            )
        }
        TestAccounts.signIn(guardian)
    }).around(compose)

    /**
     * waitUntil throws after 30 s. Matching defaults to substrings, so "updated " matches any text
     * that contains it.
     */
    private fun shown(text: String, substring: Boolean = true): SemanticsNodeInteraction {
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    private fun pickChild() {
        shown("${child.username} (64%)").performClick()
        // The battery line comes from the latest sample (64), which shows the child's details were
        // loaded.
        shown("🔋 64%")
    }

    /**
     * orEmpty turns a null body into an empty list, so callers polling with await keep waiting.
     */
    private fun zones(account: AuthResponse = guardian) =
        runBlocking { TestAccounts.api.getSafeZones(TestAccounts.bearer(account)).body().orEmpty() }

    /**
     * The read runs inside the wait condition, and value keeps its last result. waitUntil returns
     * only after value is non-null, so the final !! cannot fail.
     */
    private fun <T> await(read: () -> T?): T {
        var value: T? = null
        compose.waitUntil(30_000) { value = read(); value != null }
        return value!!
    }

    @Test
    fun guardianSeesChildPositionAndBatteryAndPicksTheChild() {
        pickChild()
        shown("updated ")
    }

    @Test
    fun guardianCreatesASafeZoneAroundTheChildAndDeletesIt() {
        pickChild()
        shown("+ Add Zone").performClick()
        shown("Zone Name", substring = true).performTextInput("School")
        shown("Save Zone").performClick()
        // singleOrNull gives null while there are no zones, or more than one, so await keeps
        // waiting.
        val zone = await { zones().singleOrNull() }
        assertEquals("School", zone.name)
        // The zone's latitude must equal the latest sample's 51.504, within 1e-9.
        assertEquals(51.504, zone.latitude, 1e-9)
        // Targeted at the child, so the child's phone is given it too.
        assertEquals(listOf(zone.id), zones(child).map { it.id })

        shown("Manage Zones").performClick()
        shown("School")
        // Offline, the socket misses the deletion: the list comes back from the server.
        SocketManager.disconnect()
        shown("Delete").performClick()
        // takeIf turns false into null, so await waits until the list is empty; true ends the
        // wait.
        await { zones().isEmpty().takeIf { it } }
        shown("No Safe Zones yet.")
    }

    @Test
    fun guardianPlaysTheChildsTrailAndTurnsHistoryOff() {
        pickChild()
        shown("Last 24 hours").performClick()
        // The three points are the three uploaded samples, all within the last 24 hours.
        shown("3 recorded points")
        compose.onNodeWithText("Hide trail").assertExists()
        compose.onNodeWithTag("breadcrumb_time").assertExists()

        // onNode fails if more than one toggleable node matches. After the toggle, the child's
        // history read as the guardian must come back empty.
        compose.onNode(isToggleable()).performClick()
        await { runBlocking { TestAccounts.api.getLocationHistory(TestAccounts.bearer(guardian), child.userId!!).body() }?.takeIf { it.isEmpty() } }
    }

    @Test
    fun gpsPingAndEmergencyPingReachTheChild() {
        // The socket listens as the child for the two named events, and use closes it when the
        // block ends, even on failure.
        ChildSocket(child, "location:request", "emergency:escalated").use { phone ->
            pickChild()
            shown("Request GPS Ping").performClick()
            shown("GPS ping sent.")
            // The ping's payload must name the guardian in "requested_by".
            assertEquals(guardian.userId, await { phone.first("location:request") }.getString("requested_by"))

            shown("Send SOS").performClick()
            shown("Alert message").performTextInput("Call me now")
            // After the message is entered, two nodes read "Send SOS"; index 1 clicks the second
            // match in node order.
            compose.onAllNodes(hasText("Send SOS"))[1].performClick()
            shown("SOS sent.")
            assertEquals("Call me now", await { phone.first("emergency:escalated") }.getString("message"))
        }
    }
}
