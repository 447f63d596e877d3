/*
 * Checks group chats from the phone's side: creating a group in the UI and talking in it with a
 * ChatPeer, admin actions on members followed by deletion, and leaving a group. Groups needed as
 * fixtures are made directly over REST with groupOf. Outcomes are checked through getGroupMembers
 * rather than only on screen. Each screen a test opens is added to screens, and close() closes
 * them before the peer.
 */
package com.melrelia.messagingapp.chat

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.CreateGroupRequest
import com.melrelia.messagingapp.api.GroupMemberDto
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
class GroupsTest {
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

    /**
     * The AutoCloseable handles returned by ChatHost.openChatsTab and openConversation in the
     * current test.
     */
    private val screens = mutableListOf<AutoCloseable>()

    @After
    fun close() {
        // Closed before the rule's last idle, so no screen is left for it to wait on.
        screens.forEach { it.close() }
        peer.close()
    }

    /**
     * Lists a group's members as the peer, who belongs to every group these tests create. A
     * missing body gives an empty list.
     */
    private fun members(groupId: String): List<GroupMemberDto> = runBlocking {
        TestAccounts.api.getGroupMembers(peer.bearer, groupId).body().orEmpty()
    }

    /**
     * Creates a group as [owner] and returns its ID. The phone's user ID selects the phone's
     * token, and any other value uses the peer's. checkNotNull fails the test when the server
     * returns no body.
     */
    private fun groupOf(owner: String, name: String, vararg members: String): String = runBlocking {
        val bearer = if (owner == phone.userId) TestAccounts.bearer(phone) else peer.bearer
        checkNotNull(TestAccounts.api.createGroup(bearer, CreateGroupRequest(name, members.toList())).body()).id
    }

    @Test
    fun aNewGroupIsCreatedAndItsMembersTalkInIt() {
        ChatHost.openChatsTab(compose, phone).also { screens += it }
        compose.tap(hasTestTag("new-group"))
        compose.enter(hasTestTag("new-group-name"), "Picnic")
        // Matches the peer's name only inside the dialog, so the chat list's row with the same
        // name is not hit.
        compose.tap(hasText(peer.name) and hasAnyAncestor(isDialog()))
        compose.tap(hasTestTag("create-group"))
        // group:added reaching the peer shows the server created the group with the peer in it.
        // Its group_id is then used to match later events.
        val groupId = peer.await("group:added") { it.optString("name") == "Picnic" }.getString("group_id")

        // The dialog has closed, so the rule's own touch input is safe again.
        compose.onNodeWithTag("conversation-Picnic").performClick()
        compose.waitForTag("chat-input")
        compose.enter(hasTestTag("chat-input"), "Meet at noon")
        compose.tap(hasTestTag("chat-send"))
        val sent = peer.await("group_message:new") { it.optString("group_id") == groupId }
        assertEquals("Meet at noon", peer.decrypt(sent.getString("content")))

        // A message from the peer must show on the phone, covering the incoming direction.
        peer.sendToGroup(groupId, "Bringing snacks")
        compose.waitForText("Bringing snacks")
    }

    @Test
    fun adminPromotesAddsAndRemovesMembersThenDeletesTheGroup() {
        val other = TestAccounts.register("cousin")
        ChatPeer.befriend(phone, other)
        // The phone creates the group with only the peer, so other is a friend outside it and is
        // the one Details offers to add.
        val groupId = groupOf(phone.userId!!, "Family trip", peer.id)
        ChatHost.openConversation(compose, phone, "Family trip").also { screens += it }
        compose.onNodeWithText("Details").performClick()
        compose.waitForTag("group-member-menu-${peer.id}")

        // From here each step polls the server, not the UI, for up to 10 seconds before moving on,
        // so the next menu acts on a committed change.
        compose.onNodeWithText("Add").performClick()
        compose.waitUntil(10_000) { members(groupId).any { it.id == other.userId } }
        compose.waitForTag("group-member-menu-${other.userId}")
        compose.onNodeWithTag("group-member-menu-${peer.id}").performClick()
        compose.tap(hasText("Make Admin"))
        compose.waitUntil(10_000) { members(groupId).first { it.id == peer.id }.role == "admin" }
        compose.onNodeWithTag("group-member-menu-${other.userId}").performClick()
        compose.tap(hasText("Remove from Group"))
        // Remove from Group asks for confirmation, and this second tap confirms it.
        compose.tap(hasText("Remove"))
        compose.waitUntil(10_000) { members(groupId).none { it.id == other.userId } }

        compose.onNodeWithTag("group-delete").performClick()
        peer.await("group:deleted") { it.optString("group_id") == groupId }
        compose.waitForTag("chat-list")
        assertTrue(compose.onAllNodesWithTagCount("conversation-Family trip") == 0)
    }

    @Test
    fun aMemberLeavesTheGroup() {
        val groupId = groupOf(peer.id, "Book club", phone.userId!!)
        ChatHost.openConversation(compose, phone, "Book club").also { screens += it }
        compose.onNodeWithText("Details").performClick()
        compose.waitForText("(you)", substring = true)
        // The leave button can exist before it is usable, so the test waits for an enabled one
        // before clicking.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("group-leave") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("group-leave").performClick()

        compose.waitForTag("chat-list")
        assertTrue(members(groupId).none { it.id == phone.userId })
    }
}
