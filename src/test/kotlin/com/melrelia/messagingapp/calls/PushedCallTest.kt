/*
 * Robolectric tests of call pushes that MyFirebaseMessagingService handles while no screen is
 * open. push puts the message data and google.sent_time into a Bundle, creates the service through
 * Robolectric and hands it a RemoteMessage. The tests check which pushes set CallController to
 * RINGING with a notification titled by the caller, and which pushes are ignored.
 */
package com.melrelia.messagingapp.calls

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** A call pushed to a phone whose app isn't open, delivered as the host delivers it. */
@RunWith(RobolectricTestRunner::class)
class PushedCallTest {
    private val phone = TestAccounts.register("phone")
    private val other = TestAccounts.register("caller").also { CallPeer.friends(phone, it) }
    private val app: Application = ApplicationProvider.getApplicationContext<Application>()

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    private fun ringing(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(CallNotificationManager.INCOMING_ID)

    /**
     * By default a push is sent now and is addressed to this phone's own user id. Every data value
     * travels as a string, except the sent time, which is a long.
     */
    private fun push(type: String, callId: String, sentTime: Long = System.currentTimeMillis(), recipient: String = phone.userId!!) {
        val data = mapOf(
            "type" to type, "call_id" to callId, "callerId" to other.userId!!, "callerName" to other.username!!,
            "isVideoCall" to "false", "recipient_id" to recipient,
        )
        // google.sent_time is what RemoteMessage reports as the sent time, so the staleness case
        // below turns on it.
        val bundle = Bundle().apply { data.forEach { (k, v) -> putString(k, v) }; putLong("google.sent_time", sentTime) }
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    @Test
    fun aPushedCallRingsUnderEachSpellingOfItsType() {
        TestAccounts.signIn(phone)
        // Each type spelling gets a fresh call id. dismissIncoming must end that call before the
        // next push, so every round starts from an ENDED state.
        listOf("call:incoming", "incoming_call", "call_incoming").forEach { type ->
            val callId = UUID.randomUUID().toString()
            push(type, callId)
            assertEquals(callId, CallController.state.value?.id)
            assertEquals(CallPhase.RINGING, CallController.state.value?.phase)
            assertEquals(other.username, ringing()?.extras?.getString(Notification.EXTRA_TITLE))
            CallController.dismissIncoming(callId, phone.userId)
            assertEquals(CallPhase.ENDED, CallController.state.value?.phase)
        }
    }

    @Test
    fun aStalePushOrOneForAnotherAccountDoesNotRing() {
        TestAccounts.signIn(phone)
        val callId = UUID.randomUUID().toString()
        // One push is 120 000 ms (two minutes) old. The other is addressed to the caller's own id.
        // Neither may post a notification or make this call id the controller's current one, and
        // both share the id so the last assertion covers them both.
        push("call:incoming", callId, sentTime = System.currentTimeMillis() - 120_000)
        push("call:incoming", callId, recipient = other.userId!!)
        assertNull(ringing())
        assertNotEquals(callId, CallController.state.value?.id)
    }
}
