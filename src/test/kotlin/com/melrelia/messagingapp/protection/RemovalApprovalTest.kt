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

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun requestState() = runBlocking {
        api.request(ProtectionApi.bearer(child.token), child.userId!!).body()?.request?.state
    }

    private fun requestNotification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { it.extras.getCharSequence("android.title")?.contains("asks to remove FamSafe protection") == true }

    /** The child's phone (the other side) asks; the signal reaches the guardian's phone. */
    private fun childAsks() {
        runBlocking {
            api.update(ProtectionApi.bearer(guardian.token), child.userId!!, ProtectionUpdate(true))
            check(api.ask(ProtectionApi.bearer(child.token), child.userId!!, RemovalAsk("Test phone")).isSuccessful)
        }
        TestAccounts.signIn(guardian)
        GuardianProtection.onSignal(app, guardian.userId!!)
        waitFor("the request notification") { requestNotification() != null }
    }

    @Test
    fun guardianApprovesFromTheNotification() {
        childAsks()
        requestNotification()!!.actions.single { it.title == "Approve" }.actionIntent.send()
        waitFor("the approval on the stand-in") { requestState() == "approved" }
    }

    @Test
    fun declineFromTheNotificationKeepsProtection() {
        childAsks()
        requestNotification()!!.actions.single { it.title == "Decline" }.actionIntent.send()
        waitFor("the decline on the stand-in") { requestState() == "declined" }
        assertEquals(true, runBlocking { api.get(ProtectionApi.bearer(child.token), child.userId!!).body()!!.policy.enabled })
    }
}
