package com.melrelia.messagingapp.protection

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.recovery.GuardianRecoveryActivity
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Guardian recovery on the child's locked phone. */
@RunWith(RobolectricTestRunner::class)
class GuardianRecoveryTest {
    private val family = run { StandIn.start(); TestAccounts.family() }
    private val guardian get() = family.first
    private val child get() = family.second

    @get:Rule
    val compose = createAndroidComposeRule<GuardianRecoveryActivity>().also { TestAccounts.signIn(family.second) }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    private fun channelsSeenByGuardian(): String {
        val url = java.net.URL("${StandIn.baseUrl}api/recovery/children/${child.userId}/channels")
        val connection = url.openConnection() as java.net.HttpURLConnection
        connection.setRequestProperty("Authorization", TestAccounts.bearer(guardian))
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    @Test
    fun guardianAuthorisesRecoveryOnline() {
        compose.onNodeWithText("Email").performTextInput(TestAccounts.email(guardian))
        compose.onNodeWithText("Password").performTextInput(TestAccounts.PASSWORD)
        compose.onNode(isToggleable()).performScrollTo().performClick()  // "Enrol or replace this phone's offline PIN"
        compose.onNodeWithText("New offline recovery PIN", substring = true).performTextInput("24681357")
        compose.onNodeWithText("Confirm PIN").performTextInput("24681357")
        compose.onNodeWithText("Verify guardian and unlock").performScrollTo().performClick()
        // The guardian's verification and the grant reach the stand-in: the phone's recovery
        // channel is what the guardian's remote recovery panel lists.
        compose.waitUntil(10_000) { channelsSeenByGuardian().contains("device_id") }
    }
}
