package com.melrelia.messagingapp.protection

import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.recovery.GuardianRecovery
import com.melrelia.messagingapp.recovery.GuardianRecoveryActivity
import com.melrelia.messagingapp.recovery.RecoverySync
import com.melrelia.messagingapp.session.DeviceIdentity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.crypto.KeyGenerator

/** Guardian recovery on the child's locked phone. */
@RunWith(RobolectricTestRunner::class)
class GuardianRecoveryTest {
    private val family = run { StandIn.start(); TestAccounts.family() }
    private val guardian get() = family.first
    private val child get() = family.second
    private val app get() = TestAccounts.context

    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }

        /** The phone's key-store key for the recovery record (Robolectric has no AndroidKeyStore). */
        private val storeKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    }

    init {
        TestAccounts.signIn(family.second)
        GuardianRecovery.keyProvider = { storeKey }
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
    }

    /** A plain REST call to the stand-in, with [bearer] as the Authorization header. */
    private fun call(path: String, bearer: String, body: JSONObject? = null): String {
        val url = java.net.URL("${StandIn.baseUrl}$path")
        val connection = url.openConnection() as java.net.HttpURLConnection
        connection.setRequestProperty("Authorization", bearer)
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    private fun channelsSeenByGuardian() = call("api/recovery/children/${child.userId}/channels", TestAccounts.bearer(guardian))

    /** The audit events the locked phone still holds for upload. */
    private fun queuedEvents() = GuardianRecovery.channel(app, child.userId!!)?.optJSONArray("events")?.length() ?: 0

    /** Success closes the recovery screen. */
    private fun closes(scenario: ActivityScenario<GuardianRecoveryActivity>) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        var finishing = false
        scenario.onActivity { finishing = it.isFinishing }
        finishing
    }

    /** [who] signs in on the child's phone and enrols [pin] as its offline PIN. */
    private fun fillAuthorise(pin: String, who: AuthResponse = guardian, password: String = TestAccounts.PASSWORD) {
        compose.onNodeWithText("Email").performTextInput(TestAccounts.email(who))
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNode(isToggleable()).performScrollTo().performClick()  // "Enrol or replace this phone's offline PIN"
        compose.onNodeWithText("New offline recovery PIN", substring = true).performTextInput(pin)
        compose.onNodeWithText("Confirm PIN").performTextInput(pin)
        compose.onNodeWithText("Verify guardian and unlock").performScrollTo().performClick()
    }

    private fun authoriseOnline(pin: String) = ActivityScenario.launch(GuardianRecoveryActivity::class.java).use { scenario ->
        fillAuthorise(pin)
        closes(scenario)
        syncSettled()
    }

    /** The recovery sync the app started has finished (it holds the credential mutex meanwhile). */
    @After
    fun syncSettled() = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !RecoverySync.credentialMutex.isLocked }

    private fun unlock(pin: String) = GuardianRecovery.unlock(app, child.userId!!, pin.toCharArray(), 15)

    @Test
    fun aWrongPasswordOrAnUnlinkedAdultIsRefusedOnline() {
        val stranger = TestAccounts.register("adult")
        listOf(guardian to "Wrong-pass-9", stranger to TestAccounts.PASSWORD).forEach { (who, password) ->
            ActivityScenario.launch(GuardianRecoveryActivity::class.java).use { scenario ->
                fillAuthorise("24681357", who, password)
                compose.waitUntil(10_000) {
                    ShadowLooper.idleMainLooper()
                    compose.onAllNodesWithText("Guardian verification failed").fetchSemanticsNodes().isNotEmpty()
                }
                scenario.onActivity { assertFalse(it.isFinishing) }
            }
        }
        assertFalse(GuardianRecovery.active(app, child.userId))
        assertFalse(GuardianRecovery.enrolled(app, child.userId!!))
    }

    @Test
    fun fiveWrongPinsStartAFifteenMinuteCooldown() {
        authoriseOnline("24681357")
        repeat(5) { assertTrue(unlock("11112222")!!.startsWith("PIN not accepted")) }
        assertTrue(unlock("24681357")!!.startsWith("Too many attempts"))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        assertEquals(null, unlock("24681357"))
    }

    @Test
    fun aPinReplacedOnTheStandInStopsWorkingAfterTheNextSync() {
        authoriseOnline("24681357")
        // Another guardian sign-in enrols a new PIN for this phone on the stand-in.
        call("api/recovery/authorise", TestAccounts.bearer(guardian), JSONObject().put("childId", child.userId)
            .put("deviceId", DeviceIdentity.get(app)).put("minutes", 5).put("offlineDigest", "00ff"))
        // The phone's background loop triggers the sync (throttled to one per 30 s, one at a time).
        compose.waitUntil(10_000) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
            RecoverySync.trigger(app)
            ShadowLooper.idleMainLooper()
            !GuardianRecovery.enrolled(app, child.userId!!)
        }
        assertTrue(unlock("24681357")!!.startsWith("Offline recovery has not been enrolled"))
    }

    @Test
    fun guardianAuthorisesRecoveryOnline() {
        authoriseOnline("24681357")
        // The grant is on, the PIN enrolled, and the phone's recovery channel is what the
        // guardian's remote recovery panel lists.
        assertTrue(GuardianRecovery.active(app, child.userId))
        assertTrue(GuardianRecovery.enrolled(app, child.userId!!))
        compose.waitUntil(10_000) { channelsSeenByGuardian().contains("device_id") }
    }

    @Test
    fun enrolledPinUnlocksOfflineAfterARestartAndAWrongOneDoesNot() {
        authoriseOnline("24681357")
        // The phone restarts: the online grant ends with that boot.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 2)
        assertFalse(GuardianRecovery.active(app, child.userId))
        ActivityScenario.launch(GuardianRecoveryActivity::class.java).use { scenario ->
            compose.onNodeWithText("Guardian recovery PIN").performTextInput("13572468")
            compose.onNodeWithText("Unlock with guardian PIN").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("PIN not accepted", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(GuardianRecovery.active(app, child.userId))

            compose.onNodeWithText("Guardian recovery PIN").performTextClearance()
            compose.onNodeWithText("Guardian recovery PIN").performTextInput("24681357")
            // Past the recovery sync's 30 s throttle from the online authorise.
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
            compose.onNodeWithText("Unlock with guardian PIN").performClick()
            closes(scenario)
        }
        assertTrue(GuardianRecovery.active(app, child.userId))
        // Back online, the recovery sync uploads the unlock's audit event: the stand-in accepts
        // it (the phone drops it from its queue) and confirms the PIN's epoch, so the PIN and the
        // offline grant stay.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); queuedEvents() == 0 }
        assertTrue(JSONArray(channelsSeenByGuardian()).getJSONObject(0).optString("last_poll_at").isNotEmpty())
        assertTrue(GuardianRecovery.enrolled(app, child.userId!!))
        assertTrue(GuardianRecovery.active(app, child.userId))
    }

    @Test
    fun guardianApprovesRemoteRecoveryForTheChildsPhoneFromControls() {
        // The child's phone (the other side) has enrolled its recovery channel.
        val phone = JSONObject(call("api/recovery/channels", TestAccounts.bearer(child), JSONObject().put("deviceId", "remotephone-1")))
        fun poll(applied: String? = null) = JSONObject(call("api/recovery/poll", "Bearer ${phone.getString("secret")}",
            JSONObject().put("deviceId", "remotephone-1").put("events", JSONArray()).apply { applied?.let { put("appliedId", it) } }))

        TestAccounts.signIn(guardian)
        ActivityScenario.launch(MainActivity::class.java).use {
            fun scrollTo(text: String) = compose.waitUntil(15_000) {
                ShadowLooper.idleMainLooper()
                runCatching { compose.onNodeWithTag("controls_screen").performScrollToNode(hasText(text)) }.isSuccess
            }
            fun shows(text: String) = compose.waitUntil(10_000) {
                ShadowLooper.idleMainLooper()
                compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Controls").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Controls").performClick()
            scrollTo(child.username!!)
            scrollTo("Device")
            compose.onNodeWithText("Device").performClick()
            scrollTo("Phone remoteph")
            val radio = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)
            compose.onNode(radio and hasAnySibling(hasText("Phone remoteph"))).performClick()
            fun approve(button: String) {
                scrollTo(button)
                compose.onNodeWithText(button).performClick()
                shows("Approve 15 minutes")
                compose.onNodeWithText("Approve 15 minutes").performClick()
            }
            approve("Approve temporary recovery")
            shows("Pending")
            // The phone picks the 15-minute grant up on its next poll and acknowledges it.
            val grant = poll().getJSONObject("grant")
            assertEquals(15, grant.getInt("minutes"))
            poll(applied = grant.getString("id"))
            // Retrying reuses the same approval, which the stand-in now reports as applied.
            approve("Check / retry same approval")
            shows("Device reports access Applied.")
        }
    }
}
