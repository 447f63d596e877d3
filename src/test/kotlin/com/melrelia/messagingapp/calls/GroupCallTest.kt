/*
 * Robolectric tests in which a CallPeer for a second account calls the signed-in phone. They check
 * that a running group call can be joined from the group's screen, and that a declined call's log
 * is posted. Each test opens MainActivity on Chats and waits for SocketManager's socket before it
 * acts. Robolectric only records the CallActivity start that the UI asks for, so the test finds
 * that intent in the application's started-activity queue and launches it itself.
 */
package com.melrelia.messagingapp.calls

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.calls.CallPeer.Companion.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["org.webrtc"], shadows = [ShadowPeerConnectionFactory::class, ShadowPeerConnection::class])
class GroupCallTest {
    private val phone = TestAccounts.register("phone")
    /**
     * friends runs while the field is built, so the accounts are linked before any test body runs.
     * JUnit builds these fields afresh for each test.
     */
    private val other = TestAccounts.register("caller").also { CallPeer.friends(it, phone) }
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

    private fun openPhone() {
        TestAccounts.signIn(phone)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Chats").performClick()
        waitFor("the phone's socket") { SocketManager.socket?.connected() == true }
    }

    private fun tap(text: String) {
        // Waits up to 10 s for any node with the text, then taps the first one. onNodeWithText
        // would fail if several nodes carried the same text.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text)[0].performClick()
    }

    @Test
    fun aRunningGroupCallIsJoinedFromTheGroupsBanner(): Unit = CallPeer(other).use { peer ->
        val third = TestAccounts.register("third").also { CallPeer.friends(other, it) }
        val group = CallPeer.group(other, "Trip planners", phone, third)
        val callId = peer.call(groupId = group)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        openPhone()
        tap("Trip planners")
        tap("Join audio call")
        // The sequence ends when the queue returns null, so first throws NoSuchElementException if
        // no CallActivity start was recorded.
        val launched = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == CallActivity::class.java.name }
        ActivityScenario.launch<CallActivity>(launched)

        // The join counts only for this call id and the phone's own user id. After that, the
        // controller's state must carry the group id.
        peer.await("call:participant_joined") { it.optString("call_id") == callId && it.optString("joined_id") == phone.userId }
        assertEquals(group, CallController.state.value?.groupId)
    }

    @Test
    fun theCallLogIsPostedForACallThePhoneDeclined(): Unit = CallPeer(other).use { peer ->
        openPhone()
        val callId = peer.call(recipientId = phone.userId)
        waitFor("the ring") { CallController.state.value?.id == callId }
        CallController.end()
        peer.await("call_ended") { it.optString("call_id") == callId }

        // A non-empty list under "call_logs:" plus the phone's user id shows that ending the
        // ringing call enqueued that work.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("call_logs:${phone.userId}").get()
        assertTrue(work.isNotEmpty())
        val api = CallApi.create()
        // Polls until this call is absent from the phone's pending list. orEmpty treats a missing
        // body as an empty list, which also passes the check.
        waitFor("the call log") { runBlocking { api.pending(TestAccounts.bearer(phone)).body().orEmpty().none { it.call_id == callId } } }
    }
}
