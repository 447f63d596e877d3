package com.melrelia.messagingapp.chat

import androidx.compose.ui.test.hasTestTag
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

    @After
    fun close() = peer.close()

    private fun members(groupId: String): List<GroupMemberDto> = runBlocking {
        TestAccounts.api.getGroupMembers(peer.bearer, groupId).body().orEmpty()
    }

    private fun groupOf(owner: String, name: String, vararg members: String): String = runBlocking {
        val bearer = if (owner == phone.userId) TestAccounts.bearer(phone) else peer.bearer
        checkNotNull(TestAccounts.api.createGroup(bearer, CreateGroupRequest(name, members.toList())).body()).id
    }

    @Test
    fun adminPromotesAddsAndRemovesMembersThenDeletesTheGroup() {
        val other = TestAccounts.register("cousin")
        ChatPeer.befriend(phone, other)
        val groupId = groupOf(phone.userId!!, "Family trip", peer.id)
        ChatHost.openConversation(compose, phone, "Family trip", via = peer.id)
        compose.onNodeWithText("Details").performClick()
        compose.waitForTag("group-member-menu-${peer.id}")

        compose.onNodeWithText("Add").performClick()
        compose.waitUntil(10_000) { members(groupId).any { it.id == other.userId } }
        compose.waitForTag("group-member-menu-${other.userId}")
        compose.onNodeWithTag("group-member-menu-${peer.id}").performClick()
        compose.onNodeWithText("Make Admin").performClick()
        compose.waitUntil(10_000) { members(groupId).first { it.id == peer.id }.role == "admin" }
        compose.onNodeWithTag("group-member-menu-${other.userId}").performClick()
        compose.onNodeWithText("Remove from Group").performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(10_000) { members(groupId).none { it.id == other.userId } }

        compose.onNodeWithTag("group-delete").performClick()
        peer.await("group:deleted") { it.optString("group_id") == groupId }
        compose.waitForTag("chat-list")
        assertTrue(compose.onAllNodesWithTagCount("conversation-Family trip") == 0)
    }

    @Test
    fun aMemberLeavesTheGroup() {
        val groupId = groupOf(peer.id, "Book club", phone.userId!!)
        ChatHost.openConversation(compose, phone, "Book club", via = peer.id)
        compose.onNodeWithText("Details").performClick()
        compose.waitForText("(you)", substring = true)
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("group-leave") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("group-leave").performClick()

        compose.waitForTag("chat-list")
        assertTrue(members(groupId).none { it.id == phone.userId })
    }
}
