/*
 * Drives the phone's Chats tab under Robolectric and Compose to check contact handling: searching
 * for users, sending and accepting friend requests, and removing contacts. Each test pairs a UI
 * action with a check against the REST API through TestAccounts.api, so a pass means the server's
 * state changed and not just the screen. Each test instance builds a fresh pair with
 * ChatPeer.friends(). The first element is the account the phone signs in with, and the second
 * backs a ChatPeer that close() shuts after every test. ChatHost.start() runs once for the class,
 * before any test.
 */
package com.melrelia.messagingapp.chat

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.mainThreadComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_PHONE)
class ContactsTest {
    @get:Rule
    val compose = mainThreadComposeRule()

    private val accounts = ChatPeer.friends()
    private val phone = accounts.first
    private val peer = ChatPeer(accounts.second)

    companion object {
        @JvmStatic
        @BeforeClass
        fun host() = ChatHost.start()
    }

    @After
    fun close() = peer.close()

    /**
     * Reads the friend IDs of [of] from the server in a blocking call. A missing body gives an
     * empty list, so an `in` check then fails and a `!in` check passes.
     */
    private fun friendIds(of: AuthResponse) = runBlocking {
        TestAccounts.api.getFriends(TestAccounts.bearer(of)).body().orEmpty().map { it.id }
    }

    @Test
    fun searchFindsAUserAndAddSendsThemARequest() {
        // A freshly registered account that is not the phone's friend, so its search row offers
        // Add. It is closed in finally, so a failing assertion does not leave it open.
        val stranger = ChatPeer(TestAccounts.register("stranger"))
        try {
            ChatHost.openChatsTab(compose, phone)
            compose.onNodeWithTag("chat-search").performTextInput(stranger.name)
            compose.waitForText("Add")
            compose.onNodeWithText("Add").performClick()

            // Waits for the server to push friend_updated naming the phone before reading
            // requests, so the REST check does not race the request.
            stranger.await("friend_updated") { it.optString("user_id") == phone.userId }
            val requests = runBlocking { TestAccounts.api.getFriendRequests(stranger.bearer).body().orEmpty() }
            // Exactly one pending request must exist, and it must come from the phone.
            assertEquals(listOf(phone.userId), requests.map { it.sender_id })
            compose.waitForText("Pending")
        } finally {
            stranger.close()
        }
    }

    @Test
    fun aSearchForANameNobodyHasSaysNoPeopleWereFound() {
        ChatHost.openChatsTab(compose, phone)
        compose.onNodeWithTag("chat-search").performTextInput("zz-nobody-by-this-name")
        compose.waitForText("No people found")
    }

    @Test
    fun acceptingARequestMakesAFriendAndOpensTheChat() {
        val asker = TestAccounts.register("asker")
        // The request is sent over REST before the tab opens, so its accept button, tagged with
        // the asker's ID, is there once the screen loads.
        runBlocking { TestAccounts.api.sendFriendRequest(TestAccounts.bearer(asker), mapOf("receiverId" to phone.userId!!)) }
        ChatHost.openChatsTab(compose, phone)
        compose.waitForTag("accept-request-${asker.userId}")
        compose.onNodeWithTag("accept-request-${asker.userId}").performClick()

        compose.waitForText("Message ${asker.username}")
        // Checked from the asker's side, which only the phone's accept can have changed.
        assertTrue(phone.userId in friendIds(asker))
    }

    @Test
    fun removingAContactEndsTheFriendship() {
        ChatHost.openChatsTab(compose, phone)
        compose.waitForTag("conversation-${peer.name}")
        compose.longPress("conversation-${peer.name}")
        compose.waitForText("Remove ${peer.name}?")
        compose.onNodeWithText("Remove").performClick()

        // The removed row must disappear within 10 seconds, and then the friendship is checked
        // from the other account's friend list.
        compose.waitOrDump(10_000) { compose.onAllNodesWithTagCount("conversation-${peer.name}") == 0 }
        assertTrue(phone.userId !in friendIds(accounts.second))
    }

    @Test
    fun aFamilyLinkIsNotRemovedAsAContact() {
        // The guardian and child from TestAccounts.family() show up as a conversation, but
        // removing it must fail with the error text and leave the child in the guardian's friends.
        val (guardian, child) = TestAccounts.family()
        ChatHost.openChatsTab(compose, guardian)
        compose.waitForTag("conversation-${child.username}")
        compose.longPress("conversation-${child.username}")
        compose.waitForText("Remove ${child.username}?")
        compose.onNodeWithText("Remove").performClick()

        compose.waitForText("Could not remove this contact. Try again.")
        assertTrue(child.userId in friendIds(guardian))
    }
}
