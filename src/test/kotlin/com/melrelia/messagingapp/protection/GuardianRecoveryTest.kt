package com.melrelia.messagingapp.protection

import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.recovery.GuardianRecovery
import com.melrelia.messagingapp.recovery.GuardianRecoveryActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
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

    private fun channelsSeenByGuardian(): String {
        val url = java.net.URL("${StandIn.baseUrl}api/recovery/children/${child.userId}/channels")
        val connection = url.openConnection() as java.net.HttpURLConnection
        connection.setRequestProperty("Authorization", TestAccounts.bearer(guardian))
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /** Success closes the recovery screen. */
    private fun closes(scenario: ActivityScenario<GuardianRecoveryActivity>) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        var finishing = false
        scenario.onActivity { finishing = it.isFinishing }
        finishing
    }

    /** The guardian signs in on the child's phone and enrols [pin] as its offline PIN. */
    private fun authoriseOnline(pin: String) = ActivityScenario.launch(GuardianRecoveryActivity::class.java).use { scenario ->
        compose.onNodeWithText("Email").performTextInput(TestAccounts.email(guardian))
        compose.onNodeWithText("Password").performTextInput(TestAccounts.PASSWORD)
        compose.onNode(isToggleable()).performScrollTo().performClick()  // "Enrol or replace this phone's offline PIN"
        compose.onNodeWithText("New offline recovery PIN", substring = true).performTextInput(pin)
        compose.onNodeWithText("Confirm PIN").performTextInput(pin)
        compose.onNodeWithText("Verify guardian and unlock").performScrollTo().performClick()
        closes(scenario)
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
            compose.onNodeWithText("Unlock with guardian PIN").performClick()
            closes(scenario)
        }
        assertTrue(GuardianRecovery.active(app, child.userId))
    }
}
