/*
 * Checks that opening a conversation shows messages the phone did not see live. These are messages
 * sent while no screen was open, and rows written through LegacyChatDatabaseHelper before the
 * conversation opens. Both tests finish by waiting for the text in ChatHost.openConversation's
 * screen.
 */
package com.melrelia.messagingapp.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.local.LegacyChatDatabaseHelper
import com.melrelia.messagingapp.screens.Message
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_PHONE)
class HistoryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val accounts = ChatPeer.friends()
    private val phone = accounts.first
    private val peer = ChatPeer(accounts.second).also { it.publishKey() }

    companion object {
        @JvmStatic
        @BeforeClass
        fun host() = ChatHost.start()
    }

    @After
    fun close() = peer.close()

    @Test
    fun messagesSentWhileThePhoneWasAwayAreSyncedFromHistory() {
        // The phone has published its key once before, then went away.
        ChatHost.openChatsTab(compose, phone).close()
        // Polls until the server returns the phone's public key to the peer, so the message is
        // sent only once that key exists.
        compose.waitUntil(10_000) { runBlocking { TestAccounts.api.getPublicKey(peer.bearer, phone.userId!!).isSuccessful } }
        peer.send(phone.userId!!, "Sent while you were out")
        // message:saved shows the server stored the message before the phone comes back and loads
        // history.
        peer.await("message:saved")

        ChatHost.openConversation(compose, phone, peer.name)
        compose.waitForText("Sent while you were out")
    }

    @Test
    fun aConversationInTheLegacyCacheIsImported() {
        // The row is written before any screen opens, keyed by the phone's user ID and then the
        // peer's, and dated one minute back.
        LegacyChatDatabaseHelper(TestAccounts.context).saveMessage(
            phone.userId!!, peer.id, Message(senderId = peer.id, content = "From the old app", timestamp = System.currentTimeMillis() - 60_000),
        )
        ChatHost.openConversation(compose, phone, peer.name)
        compose.waitForText("From the old app")
    }
}
