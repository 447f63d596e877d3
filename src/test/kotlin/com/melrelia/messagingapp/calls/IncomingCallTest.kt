/*
 * Robolectric tests of calls that reach the phone over its socket. A befriended CallPeer calls the
 * signed-in phone, and the tests check the ringing notification, a decline through that
 * notification's action, and a full accept, negotiate, connect and hang-up. WebRTC's factory and
 * peer connection run through the shadows listed in @Config. ringing() reads the notification back
 * from Robolectric's NotificationManager shadow by CallNotificationManager.INCOMING_ID, so null
 * means nothing is ringing. Each test opens the phone before the peer calls, so the invitation
 * arrives over a connected socket.
 */
package com.melrelia.messagingapp.calls

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.calls.CallPeer.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["org.webrtc"], shadows = [ShadowPeerConnectionFactory::class, ShadowPeerConnection::class])
class IncomingCallTest {
    private val phone = TestAccounts.register("phone")
    private val other = TestAccounts.register("caller").also { CallPeer.friends(phone, it) }
    private val app: Application = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    /** The phone open on its Chats tab, its socket connected. */
    private fun openPhone() {
        TestAccounts.signIn(phone)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Chats").performClick()
        waitFor("the phone's socket") { SocketManager.socket?.connected() == true }
    }

    private fun ringing(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(CallNotificationManager.INCOMING_ID)

    @Test
    fun aSocketCallRingsWithItsNotificationAndDeclineEndsItOnBothPhones(): Unit = CallPeer(other).use { peer ->
        openPhone()
        val callId = peer.call(recipientId = phone.userId)

        waitFor("the ring") { CallController.state.value?.id == callId }
        // checkNotNull fails the test if the state moved to this call but no notification was
        // posted. The title must be the caller's username, and the full-screen intent must target
        // CallActivity.
        val ring = checkNotNull(ringing())
        assertEquals(other.username, ring.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(CallActivity::class.java.name, shadowOf(ring.fullScreenIntent).savedIntent.component?.className)

        // Sends the Decline action's saved intent straight to the receiver. Afterwards the phase
        // must be ENDED, the notification gone, and the peer must see call_ended for the same id.
        IncomingCallDismissReceiver().onReceive(app, shadowOf(ring.actions.single { it.title == "Decline" }.actionIntent).savedIntent)
        assertEquals(CallPhase.ENDED, CallController.state.value?.phase)
        assertNull(ringing())
        peer.await("call_ended") { it.optString("call_id") == callId }
    }

    @Test
    fun anAcceptedCallAnswersTheCallersOfferConnectsAndHangingUpEndsIt(): Unit = CallPeer(other).use { peer ->
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openPhone()
        val callId = peer.call(recipientId = phone.userId)
        waitFor("the ring") { ringing() != null }

        // Opens the call screen from the same full-screen intent the ringing notification carries.
        ActivityScenario.launch<CallActivity>(shadowOf(ringing()!!.fullScreenIntent).savedIntent)
        compose.onNodeWithText("Accept call").performClick()
        compose.waitForIdle()
        // A non-null client marks media as started. The phase is expected to be CONNECTING only
        // after the peer has seen the phone join.
        waitFor("the call's media") { CallController.client != null }
        peer.await("call:participant_joined") { it.optString("call_id") == callId && it.optString("joined_id") == phone.userId }
        assertEquals(CallPhase.CONNECTING, CallController.state.value?.phase)
        // The peer sends its offer under offerSDP. ShadowPeerConnection reports one host candidate
        // and ICE CONNECTED once the phone holds both descriptions. So the peer must see an answer
        // typed "answer" and a candidate before the phase reaches CONNECTED.
        peer.negotiate(callId, phone.userId!!, "call:offer", "offerSDP", "offer")
        val answer = peer.await("call:answer_received") { it.optString("call_id") == callId }
        assertEquals("answer", answer.getJSONObject("answerSDP").getString("type"))
        peer.await("call:ice_candidate_received") { it.optString("call_id") == callId }
        waitFor("the call to connect") { CallController.state.value?.phase == CallPhase.CONNECTED }

        compose.onNodeWithText("End call").performClick()
        // The phase is read right after the click with no wait, so the hang-up must update the
        // state before the click returns.
        assertEquals(CallPhase.ENDED, CallController.state.value?.phase)
        peer.await("call_ended") { it.optString("call_id") == callId }
    }
}
