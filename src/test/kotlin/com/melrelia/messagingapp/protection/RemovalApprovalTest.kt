/*
 * Runs the guardian's side of a child's request to remove protection against the server StandIn
 * starts. The guardian enables protection, the child asks through ProtectionApi, and the
 * guardian's phone is signalled and posts a notification. Tests then approve in the inbox that the
 * notification opens, passing a shadowed biometric prompt, or approve or decline straight from the
 * notification's actions. Another test checks that a pushed one-time PIN is shown only to the
 * guardian it names. Results are read back as the request's state on the server.
 */
package com.melrelia.messagingapp.protection

import android.app.NotificationManager
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.tamper.GuardianProtection
import com.melrelia.messagingapp.tamper.ProtectionApi
import com.melrelia.messagingapp.tamper.ProtectionUpdate
import com.melrelia.messagingapp.tamper.RemovalAsk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import com.melrelia.messagingapp.services.MyFirebaseMessagingService
import com.melrelia.messagingapp.tamper.GuardianTamperActivity
import com.melrelia.messagingapp.tamper.ProtectionAlertsActivity
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The guardian's phone answers a child's request to remove protection. */
@RunWith(RobolectricTestRunner::class)
class RemovalApprovalTest {
    private val family = TestAccounts.family()
    private val guardian get() = family.first
    private val child get() = family.second
    private val app get() = TestAccounts.context
    private val api = ProtectionApi.create()

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    /**
     * Polls every 100 ms for up to 10 s of wall-clock time and idles the main looper between
     * checks so posted work and notifications can run; on timeout it fails with the named thing
     * instead of returning.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Reads the current removal request with the child's token; the result is null when the body,
     * request or state is absent.
     */
    private fun requestState() = runBlocking {
        api.request(ProtectionApi.bearer(child.token), child.userId!!).body()?.request?.state
    }

    /**
     * Finds the request notification by its title text among all notifications the shadow manager
     * has recorded.
     */
    private fun requestNotification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { it.extras.getCharSequence("android.title")?.contains("asks to remove FamSafe protection") == true }

    @get:Rule
    val compose = createEmptyComposeRule()

    /** Polls the screen's windows (dialogs never idle under the rule) for [tag]. */
    private fun shows(tag: String) = compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The PIN notification is matched by its body text rather than its title.
     */
    private fun pinNotification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { it.extras.getCharSequence("android.text")?.contains("one-time PIN") == true }

    /** The child's phone (the other side) asks; the signal reaches the guardian's phone. */
    private fun childAsks() {
        // The guardian turns protection on before the child asks; check fails the test at once if
        // the ask is not accepted.
        runBlocking {
            api.update(ProtectionApi.bearer(guardian.token), child.userId!!, ProtectionUpdate(true))
            check(api.ask(ProtectionApi.bearer(child.token), child.userId!!, RemovalAsk("Test phone")).isSuccessful)
        }
        TestAccounts.signIn(guardian)
        // Delivering the signal for the signed-in guardian is what leads to the notification that
        // the wait below looks for.
        GuardianProtection.onSignal(app, guardian.userId!!)
        waitFor("the request notification") { requestNotification() != null }
    }

    @Test
    fun guardianApprovesInTheInboxTheNotificationOpens() {
        childAsks()
        // The notification's content intent is unwrapped to the Intent it carries, so the inbox
        // launches as a tap on the notification would launch it.
        val open = shadowOf(requestNotification()!!.contentIntent).savedIntent
        // Biometrics are reported as available so that approving goes through the screen-lock
        // prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        ActivityScenario.launch<ProtectionAlertsActivity>(open).use {
            shows("protection_approve")
            compose.onNodeWithTag("protection_approve").performScrollTo().performClick()
            shows("protection_approve_confirm")
            compose.onNodeWithText("Approve removal").performClick()
            // The guardian passes the phone's screen-lock prompt.
            waitFor("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            waitFor("the approval on the stand-in") { requestState() == "approved" }
        }
    }

    @Test
    fun pushedPinOpensOnThePinScreenForThatGuardianOnly() {
        TestAccounts.signIn(guardian)
        // The messaging service is built and created through Robolectric so onMessageReceived runs
        // as it would for a delivered push while the guardian is signed in.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        fun push(guardianId: String) = service.onMessageReceived(
            RemoteMessage.Builder("fcm@test").setData(
                mapOf("type" to "tamper_request", "guardian_id" to guardianId, "pin" to "48151623", "child_name" to "Sam"),
            ).build(),
        )
        push(child.userId!!)  // meant for another account: nothing is shown
        assertEquals(null, pinNotification())
        push(guardian.userId!!)
        // The PIN notification's intent opens the tamper screen, which must show the pushed PIN.
        val open = shadowOf(pinNotification()!!.contentIntent).savedIntent
        ActivityScenario.launch<GuardianTamperActivity>(open).use {
            compose.onNodeWithText("Guardian PIN: 48151623", substring = true).assertExists()
        }
    }

    @Test
    fun guardianApprovesFromTheNotification() {
        childAsks()
        // single fails unless exactly one action is titled Approve; sending its PendingIntent
        // triggers the approval without opening any screen.
        requestNotification()!!.actions.single { it.title == "Approve" }.actionIntent.send()
        waitFor("the approval on the stand-in") { requestState() == "approved" }
    }

    @Test
    fun declineFromTheNotificationKeepsProtection() {
        childAsks()
        requestNotification()!!.actions.single { it.title == "Decline" }.actionIntent.send()
        waitFor("the decline on the stand-in") { requestState() == "declined" }
        // After the decline, the protection policy read with the child's token must still be
        // enabled.
        assertEquals(true, runBlocking { api.get(ProtectionApi.bearer(child.token), child.userId!!).body()!!.policy.enabled })
    }
}
