/*
 * Checks that the Chats tab lists a friend, a group, an incoming friend request and the friend's
 * story, and that it counts an unread message. It seeds each item through the API, opens the tab
 * as the phone, and waits for each row by its tag. The peer then sends one message, and the test
 * waits for an unread count of 1.
 */
package com.melrelia.messagingapp.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.CreateGroupRequest
import com.melrelia.messagingapp.api.CreateStoryRequest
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
class ChatsTabTest {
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
    fun listsFriendsGroupsRequestsAndStoriesAndCountsUnread() {
        val asker = TestAccounts.register("asker")
        runBlocking {
            // The request comes from a third account, so it reaches the phone as an incoming
            // request with an accept button.
            TestAccounts.api.sendFriendRequest(TestAccounts.bearer(asker), mapOf("receiverId" to phone.userId!!))
            TestAccounts.api.createGroup(TestAccounts.bearer(phone), CreateGroupRequest("Weekend plans", listOf(peer.id)))
            TestAccounts.api.createStory(peer.bearer, CreateStoryRequest("/uploads/x", "Beach", null, null))
        }

        ChatHost.openChatsTab(compose, phone)
        compose.waitForTag("conversation-${peer.name}")
        compose.waitForTag("conversation-Weekend plans")
        // The accept button is tagged by the sender's id, which ties it to this asker's request.
        compose.waitForTag("accept-request-${asker.userId}")
        compose.waitForText(peer.name)

        peer.send(phone.userId!!, "Are you home?")
        // This matches any node whose whole text is "1". A single message from the peer should
        // show as that count.
        compose.waitForText("1")
    }
}
