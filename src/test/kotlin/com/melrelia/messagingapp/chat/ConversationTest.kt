/*
 * Checks one-to-one chat between the phone and a ChatPeer: outgoing text with its receipts,
 * incoming text with its acknowledgements, and typing signals both ways. Each test opens the
 * conversation through openChat() and acts on the UI by test tag. It then waits on socket events
 * the peer receives or emits, matching the phone's user ID so that unrelated events are skipped.
 */
package com.melrelia.messagingapp.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_PHONE)
class ConversationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val accounts = ChatPeer.friends()
    private val phone = accounts.first
    /**
     * The peer publishes its key at construction, before any test opens the chat, so the phone has
     * a key to encrypt for.
     */
    private val peer = ChatPeer(accounts.second).also { it.publishKey() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun host() = ChatHost.start()
    }

    @After
    fun close() = peer.close()

    private fun openChat() {
        ChatHost.openConversation(compose, phone, peer.name)
    }

    @Test
    fun sentTextReachesTheOtherPhoneEncryptedAndShowsItsReceipts() {
        openChat()
        compose.onNodeWithTag("chat-input").performTextInput("See you at five")
        compose.onNodeWithTag("chat-send").performClick()

        // The content field arrives encrypted, and decrypting it with the peer's key proves the
        // typed text made it end to end.
        val incoming = peer.await("message:new") { it.optString("sender_id") == phone.userId }
        assertEquals("See you at five", peer.decrypt(incoming.getString("content")))
        compose.waitForText("Sent", substring = true)

        // Receipts advance Sent, then Delivered, then Seen. Each event is emitted only after the
        // previous label shows, and it carries the server message ID taken from the incoming
        // event.
        peer.emit("message:delivered", JSONObject().put("message_id", incoming.getString("id")).put("sender_id", phone.userId))
        compose.waitForText("Delivered", substring = true)
        peer.emit("messages:read", JSONObject().put("sender_id", phone.userId).put("message_ids", JSONArray().put(incoming.getString("id"))))
        compose.waitForText("Seen", substring = true)
    }

    @Test
    fun receivedTextIsShownAndAcknowledgedAsDeliveredAndRead() {
        openChat()
        // The returned local ID is the one the phone must echo in its message:status
        // acknowledgements. Delivered is awaited before read.
        val localId = peer.send(phone.userId!!, "Pick me up?")
        compose.waitForText("Pick me up?")
        peer.await("message:status") { it.optString("status") == "delivered" && it.optString("message_id") == localId }
        peer.await("message:status") { it.optString("status") == "read" && it.optString("message_id") == localId }
    }

    @Test
    fun typingIsSignalledBothWays() {
        openChat()
        compose.onNodeWithTag("chat-input").performTextInput("h")
        peer.await("typing:start") { it.optString("sender_id") == phone.userId }

        // The peer's typing events are addressed by recipient_id, while the phone's own event was
        // matched on sender_id.
        peer.emit("typing:start", JSONObject().put("recipient_id", phone.userId))
        compose.waitForText("typing…")
        peer.emit("typing:stop", JSONObject().put("recipient_id", phone.userId))
        compose.waitUntilGone("typing…")
    }
}
