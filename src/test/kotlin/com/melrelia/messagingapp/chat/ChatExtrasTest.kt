/*
 * Drives the app's chat extras end to end against a second account's live socket: safety check-ins
 * and pick-up requests, call-log cards, quick actions and meeting points, the group live mic, the
 * bubble activity and the floating overlay service. Each test opens a screen through ChatHost and
 * records it in `screens`, and the UI is driven with `tap`, `enter` and `waitForText`. Anything
 * the phone sends is read back from the peer with `nextText`, which decrypts it with the peer's
 * private key. The peer answers through `peer.send`, and the tests then wait for the phone's
 * screen to show the result.
 */
package com.melrelia.messagingapp.chat

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import com.google.gson.Gson
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.CreateGroupRequest
import com.melrelia.messagingapp.calls.CallLog
import com.melrelia.messagingapp.components.SafetyEventMessage
import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.screens.BubbleChatActivity
import com.melrelia.messagingapp.services.FloatingBubbleService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_PHONE)
class ChatExtrasTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit builds a new instance for each test, so every test registers and befriends two fresh
     * accounts here.
     */
    private val accounts = ChatPeer.friends()
    private val phone = accounts.first
    /**
     * The peer's key must be published before the phone sends, or the phone has nothing to seal
     * its messages with.
     */
    private val peer = ChatPeer(accounts.second).also { it.publishKey() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun host() = ChatHost.start()
    }

    /**
     * Screens opened by a test; `close` shuts them in order before the peer's socket goes.
     */
    private val screens = mutableListOf<AutoCloseable>()

    /** A conversation opened from the Chats tab; closed after the test, before the rule's last idle. */
    private fun open(name: String) = ChatHost.openConversation(compose, phone, name).also { screens += it }

    @After
    fun close() {
        screens.forEach { it.close() }
        peer.close()
    }

    /**
     * `await` returns the first match without consuming it. Clearing every `message:new`
     * afterwards is what lets the next call see the next message instead of this one again.
     */
    private fun nextText(): String = peer.decrypt(
        // A busy machine can hold a send until the phone's socket (re)connects and flushes it.
        peer.await("message:new", timeoutMs = 20_000) { it.optString("sender_id") == phone.userId }.getString("content"),
    ).also { peer.received.removeIf { it.first == "message:new" } }

    @Test
    fun aCheckInTravelsAsASafetyEventAndShowsAsACard() {
        open(peer.name)
        compose.tap(hasText("Check in"))

        // `parse` can return null, and then `event?.type` is null and the assertion fails rather
        // than throwing.
        val event = SafetyEventMessage.parse(nextText())
        assertEquals(SafetyEventMessage.TYPE_CHECK_IN, event?.type)
        compose.waitForText("📍 Safety Check-in")

        // A pick-up at 35.2117, -80.8309 with 40 battery. The card below shows the battery as
        // "40%" and echoes both coordinates.
        peer.send(phone.userId!!, SafetyEventMessage(SafetyEventMessage.TYPE_PICKUP, 35.2117, -80.8309, 40).encode())
        compose.waitForText("🚗 Pick-up Requested")
        compose.waitForText("🚗 Requesting pick up (40% battery) · 35.2117, -80.8309")

        // A call log the other phone wrote shows as a call card with its duration.
        peer.send(phone.userId!!, Gson().toJson(CallLog(media = "voice", status = "completed", duration = 125, call_id = UUID.randomUUID().toString())))
        // 125 seconds is 2 minutes 5 seconds, so the card reads "2:05".
        compose.waitForText("Voice call: 2:05")
    }

    @Test
    fun quickActionsSendPresetsAndOnlyValidMeetingPoints() {
        open(peer.name)
        compose.tap(hasText("Quick actions"))
        compose.tap(hasText("Where are you?"))
        assertEquals("Where are you?", nextText())

        compose.tap(hasText("Quick actions"))
        compose.tap(hasText("Send a location"))
        // 95 lies outside the ±90 range of a latitude, so the share must be refused.
        compose.enter(hasText("Latitude"), "95")
        compose.enter(hasText("Longitude"), "10")
        compose.tap(hasText("Share location"))
        compose.waitForText("Enter valid coordinates.")
        // This checks at once rather than waiting. It relies on `nextText` having cleared the
        // earlier message, so any `message:new` here would come from the refused share.
        assertTrue(peer.received.none { it.first == "message:new" })

        // Only the latitude is corrected; the longitude keeps "10". The link formats both to five
        // decimals, giving 35.21170 and 10.00000.
        compose.enter(hasText("Latitude"), "35.2117")
        compose.tap(hasText("Share location"))
        assertEquals("📍 Let's meet here: https://maps.google.com/?q=35.21170,10.00000", nextText())
    }

    @Test
    fun theLiveMicStreamsToTheGroupUntilTurnedOff() {
        val groupId = runBlocking {
            checkNotNull(TestAccounts.api.createGroup(TestAccounts.bearer(phone), CreateGroupRequest("Walkie", listOf(peer.id))).body()).id
        }
        // Without this grant the app could not open the recorder this stream reads from.
        shadowOf(TestAccounts.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone delivers audio in real time: a 100 ms chunk per read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Sleeping 100 ms and then reporting the whole buffer as filled paces the stream
                // like a real microphone instead of a tight loop.
                Thread.sleep(100)
                return sizeInBytes
            }
        })
        open("Walkie")
        compose.tap(hasText("Stream Audio"))
        peer.await("live_audio:start") { it.optString("group_id") == groupId }
        peer.await("live_audio:chunk") { it.optString("group_id") == groupId && it.optString("data").isNotEmpty() }

        // While streaming, the toggle reads "LIVE MIC ON"; tapping it again must end the stream
        // with a stop event for the same group.
        compose.tap(hasText("LIVE MIC ON"))
        peer.await("live_audio:stop") { it.optString("group_id") == groupId }
    }

    @Test
    fun aBubbleChatSendsAQuickReplyAndShowsTheAnswer() {
        TestAccounts.signIn(phone)
        val bubble = Intent(TestAccounts.context, BubbleChatActivity::class.java)
        // A bubble without a recipient closes at once.
        assertTrue(Robolectric.buildActivity(BubbleChatActivity::class.java, bubble).create().get().isFinishing)

        // The phone published its chat key when it signed in.
        runBlocking { ChatRepository.get(TestAccounts.context, phone.userId!!).initializeEncryption() }
        bubble.putExtra("bubble_user_id", peer.id).putExtra("bubble_username", peer.name)
        // `setup` runs the activity through to resumed. Adding it to `screens` closes it in
        // `close`.
        Robolectric.buildActivity(BubbleChatActivity::class.java, bubble).setup().also { screens += it }.run {
            compose.tap(hasText("On my way"))
            assertEquals("On my way", nextText())
            compose.enter(hasTestTag("floating-chat-input"), "Nearly there")
            compose.tap(hasTestTag("floating-chat-send"))
            assertEquals("Nearly there", nextText())

            peer.send(phone.userId!!, "See you soon")
            compose.waitForText("See you soon")
        }
    }

    @Test
    fun aPoppedOutChatFloatsOverOtherAppsAndSendsFromThere() {
        val scenario = open(peer.name)
        ShadowSettings.setCanDrawOverlays(true)
        compose.tap(hasText("Pop out"))
        // The pop-out asks for a service start; its intent is captured here and replayed into a
        // service built by hand below.
        val popOut = checkNotNull(shadowOf(TestAccounts.context as Application).nextStartedService)
        // The user leaves the app; the chat floats over what they open next.
        scenario.moveToState(Lifecycle.State.CREATED)

        // The last two arguments are the start flags (0) and start id (1). The refused start below
        // uses id 2.
        val overlay = Robolectric.buildService(FloatingBubbleService::class.java, popOut).create().startCommand(0, 1)
        compose.enter(hasTestTag("floating-chat-input"), "Sent from the bubble")
        compose.tap(hasTestTag("floating-chat-send"))
        assertEquals("Sent from the bubble", nextText())
        compose.tap(hasText("Pick up"))
        assertEquals(SafetyEventMessage.TYPE_PICKUP, SafetyEventMessage.parse(nextText())?.type)

        // Only the battery is given by name, so every other field of the event keeps its default.
        peer.send(phone.userId!!, SafetyEventMessage(SafetyEventMessage.TYPE_CHECK_IN, battery = 80).encode())
        compose.waitForText("📍 Safety Check-in")

        // A message from another friend joins the tray; the selector switches the bubble to it.
        val cousin = ChatPeer(TestAccounts.register("cousin").also { ChatPeer.befriend(phone, it) }).also { it.publishKey() }
        // `use` closes the cousin's socket when the block ends, even if a wait inside it fails.
        cousin.use {
            it.send(phone.userId!!, "Are you coming?")
            compose.tap(hasText("Chats"))
            // Selector rows are tagged by user id, so the cousin's row is found by the cousin's
            // freshly registered id.
            compose.tap(hasTestTag("floating-selector-row-${it.id}"))
            compose.waitForNode(hasText("Are you coming?"))
        }
        overlay.destroy()

        // Without the overlay permission the service does not start, and says why.
        ShadowSettings.setCanDrawOverlays(false)
        // With the overlay permission withdrawn, the same intent must make the service stop itself
        // and explain why in a toast.
        val refused = Robolectric.buildService(FloatingBubbleService::class.java, popOut).create().startCommand(0, 2)
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
        assertEquals("Sign in and allow Draw over other apps to use chat bubbles.", ShadowToast.getTextOfLatestToast())
    }
}
