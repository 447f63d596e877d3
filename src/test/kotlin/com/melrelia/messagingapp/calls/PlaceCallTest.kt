/*
 * Robolectric tests of calls the phone places from a conversation. They cover a voice call that
 * rings and is rejected, a voice call that is answered and hung up, and a video call whose camera
 * keeps running, is turned off and on, and is flipped. The compose rule launches MainActivity
 * after signing the phone in. placeCall taps a tagged button in the peer's conversation and builds
 * the CallActivity it starts from the recorded intent. The peer plays the far side by emitting
 * call:join, call:reject and answers, while WebRTC and the camera run through the shadows listed
 * in @Config, under CameraHostRunner.
 */
package com.melrelia.messagingapp.calls

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.calls.CallPeer.Companion.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.webrtc.SurfaceViewRenderer

@RunWith(CameraHostRunner::class)
@Config(
    instrumentedPackages = ["org.webrtc"],
    shadows = [ShadowPeerConnectionFactory::class, ShadowPeerConnection::class, ShadowNativeAndroidVideoTrackSource::class, ShadowJniCommon::class, ShadowCallCamera::class],
)
class PlaceCallTest {
    private val phone = TestAccounts.register("phone")
    private val other = TestAccounts.register("peer").also { CallPeer.friends(phone, it) }
    private val app: Application = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { TestAccounts.signIn(phone) }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    /** Taps a call button in the conversation with the other phone and opens the call screen it launches. */
    private fun placeCall(tag: String): CallActivity {
        compose.onNodeWithText("Chats").performClick()
        waitFor("the phone's socket") { SocketManager.socket?.connected() == true }
        // The peer's name can appear on more than one node, so the test waits for any match and
        // taps the first.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(other.username!!).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(other.username!!)[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performClick()
        // The tap only records the start. The queue is drained to the CallActivity intent, and
        // setup() takes that activity through create, start and resume. first throws if no such
        // start was recorded.
        val launched = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == CallActivity::class.java.name }
        return Robolectric.buildActivity(CallActivity::class.java, launched).setup().get()
    }

    @Test
    fun aVoiceCallPlacedFromTheConversationRingsTheOtherPhone(): Unit = CallPeer(other).use { peer ->
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        placeCall("voice-call")
        // The peer must receive call:incoming naming the phone as caller, marked as not video,
        // with the same call id the phone's controller holds.
        val ring = peer.await("call:incoming") { it.optString("callerId") == phone.userId }
        assertFalse(ring.getBoolean("isVideoCall"))
        val call = checkNotNull(CallController.state.value)
        assertEquals(call.id, ring.getString("call_id"))
        // remoteRinging turns true once the ring has reached the peer. The phase is still
        // CONNECTING at that point, and the screen must show "Ringing…" within 5 s.
        waitFor("ringback") { CallController.state.value?.remoteRinging == true }
        assertEquals(CallPhase.CONNECTING, CallController.state.value?.phase)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Ringing…").fetchSemanticsNodes().isNotEmpty() }

        // A reject from the peer must move the phone's call to ENDED.
        peer.emit("call:reject", JSONObject().put("call_id", call.id))
        waitFor("the call to end") { CallController.state.value?.phase == CallPhase.ENDED }
    }

    @Test
    fun anAnsweredVoiceCallConnectsThroughTheAppsSignallingAndHangingUpEndsItOnBothPhones(): Unit = CallPeer(other).use { peer ->
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        placeCall("voice-call")
        val callId = peer.await("call:incoming") { it.optString("callerId") == phone.userId }.getString("call_id")
        // Once the peer joins, the phone, as caller, must send an offer under offerSDP whose type
        // is "offer".
        peer.emit("call:join", JSONObject().put("call_id", callId))

        val offer = peer.await("call:offer_received") { it.optString("call_id") == callId }
        assertEquals("offer", offer.getJSONObject("offerSDP").getString("type"))
        // negotiate answers under answerSDP. With both descriptions set, ShadowPeerConnection
        // emits one host candidate and ICE CONNECTED, which the peer and then the phase observe.
        peer.negotiate(callId, phone.userId!!, "call:answer", "answerSDP", "answer")
        peer.await("call:ice_candidate_received") { it.optString("call_id") == callId }
        waitFor("the call to connect") { CallController.state.value?.phase == CallPhase.CONNECTED }

        compose.onNodeWithText("End call").performClick()
        assertEquals(CallPhase.ENDED, CallController.state.value?.phase)
        peer.await("call_ended") { it.optString("call_id") == callId }
    }

    @Test
    fun aVideoCallConnectsKeepsItsCameraRunningAndTheCallScreenTurnsAndFlipsIt(): Unit = CallPeer(other).use { peer ->
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ShadowCallCamera.install(app)
        val screen = placeCall("video-call")
        val ring = peer.await("call:incoming") { it.optString("callerId") == phone.userId }
        assertTrue(ring.getBoolean("isVideoCall"))
        val callId = ring.getString("call_id")
        peer.emit("call:join", JSONObject().put("call_id", callId))
        peer.await("call:offer_received") { it.optString("call_id") == callId }
        peer.negotiate(callId, phone.userId!!, "call:answer", "answerSDP", "answer")
        waitFor("the call to connect") { CallController.state.value?.phase == CallPhase.CONNECTED }

        // WebRTC's capturer reports a camera frozen after 4 s without frames.
        repeat(50) {
            // 50 steps of 100 ms advance the main looper by 5 s, past that 4 s limit. The 10 ms
            // real sleep in each step, 0.5 s in all, lets other threads run between steps.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        // After those 5 s the call must still be CONNECTED and on the front camera.
        assertEquals(CallPhase.CONNECTED, CallController.state.value?.phase)
        assertTrue(CallController.state.value!!.frontCamera)

        // The call screen's video views: the other phone's, and the local preview while the camera is on.
        fun views(view: View): List<View> = listOf(view) + (view as? ViewGroup)?.children.orEmpty().flatMap(::views)
        fun videoViews(): Int {
            // Waits for the Compose change to apply before the view tree is counted.
            compose.waitForIdle()
            return views(screen.window.decorView).count { it is SurfaceViewRenderer }
        }
        assertEquals(2, videoViews())
        // Tapping Camera turns the camera off and relabels the button "Camera off", which turns it
        // back on. Each step checks both cameraEnabled and the renderer count, 2 then 1 then 2.
        compose.onNodeWithContentDescription("Camera").performClick()
        assertFalse(CallController.state.value!!.cameraEnabled)
        assertEquals(1, videoViews())
        compose.onNodeWithContentDescription("Camera off").performClick()
        assertTrue(CallController.state.value!!.cameraEnabled)
        assertEquals(2, videoViews())
        compose.onNodeWithContentDescription("Flip").performClick()
        // frontCamera is polled until it reads false, and the call must still be CONNECTED after
        // the switch.
        waitFor("the back camera") { CallController.state.value?.frontCamera == false }
        assertEquals(CallPhase.CONNECTED, CallController.state.value?.phase)
        compose.onNodeWithText("End call").performClick()
    }
}
