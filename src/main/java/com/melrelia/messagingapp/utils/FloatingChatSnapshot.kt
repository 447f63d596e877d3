package com.melrelia.messagingapp.utils

import com.melrelia.messagingapp.components.BubbleMessagePreview

/**
 * The whole floating chat state of one account: the open conversations in tray order, the one
 * shown in the bubble, whether it is expanded or the selector is open, the latest preview and the
 * unread count per conversation. Every change returns a new snapshot.
 */
data class FloatingChatSnapshot(
    val owner: String? = null,
    val conversations: List<FloatingConversation> = emptyList(),
    val selectedId: String? = null,
    val expanded: Boolean = false,
    val selectorOpen: Boolean = false,
    val previews: Map<String, BubbleMessagePreview> = emptyMap(),
    val unread: Map<String, Int> = emptyMap(),
) {
    val selected: FloatingConversation?
        get() = conversations.firstOrNull { it.id == selectedId } ?: conversations.firstOrNull()

    /** Conversations in the tray besides the selected one. */
    val otherCount: Int
        get() = (conversations.size - 1).coerceAtLeast(0)

    fun unreadFor(id: String): Int = unread[id] ?: 0

    private fun withConversation(conversation: FloatingConversation): List<FloatingConversation> =
        if (conversations.any { it.id == conversation.id }) {
            conversations.map { if (it.id == conversation.id) conversation else it }
        } else {
            conversations + conversation
        }

    /** Adds or refreshes the conversation and shows it in the bubble. */
    fun popOut(conversation: FloatingConversation): FloatingChatSnapshot = copy(
        conversations = withConversation(conversation),
        selectedId = conversation.id,
        selectorOpen = false,
    )

    /**
     * Records an incoming message. The bubble switches to its conversation unless the user is
     * dragging it or already has a chat or the selector open; the count grows unless that
     * conversation is open on screen.
     */
    fun incoming(conversation: FloatingConversation, preview: BubbleMessagePreview, dragging: Boolean): FloatingChatSnapshot {
        val busy = dragging || expanded || selectorOpen
        val visible = expanded && !selectorOpen && selected?.id == conversation.id
        return copy(
            conversations = withConversation(conversation),
            selectedId = if (busy && selectedId != null) selectedId else conversation.id,
            previews = previews + (conversation.id to preview),
            unread = if (visible) unread else unread + (conversation.id to unreadFor(conversation.id) + 1),
        )
    }

    fun expand(): FloatingChatSnapshot {
        val id = selected?.id ?: return this
        return copy(selectedId = id, expanded = true, selectorOpen = false, unread = unread - id)
    }

    fun minimise(): FloatingChatSnapshot = copy(expanded = false, selectorOpen = false)

    fun openSelector(): FloatingChatSnapshot = copy(selectorOpen = true)

    /** Picks a conversation from the selector and opens it. */
    fun choose(id: String): FloatingChatSnapshot {
        if (conversations.none { it.id == id }) return this
        return copy(selectedId = id, expanded = true, selectorOpen = false, unread = unread - id)
    }

    fun markRead(id: String): FloatingChatSnapshot = if (id in unread) copy(unread = unread - id) else this

    /** Closes a conversation; the bubble moves to the next one, and an empty tray collapses. */
    fun remove(id: String): FloatingChatSnapshot {
        val remaining = conversations.filterNot { it.id == id }
        return copy(
            conversations = remaining,
            selectedId = if (selectedId == id) remaining.firstOrNull()?.id else selectedId,
            expanded = expanded && remaining.isNotEmpty(),
            selectorOpen = selectorOpen && remaining.isNotEmpty(),
            previews = previews - id,
            unread = unread - id,
        )
    }
}
