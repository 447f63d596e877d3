package com.melrelia.messagingapp.api

/**
 * One active 1:1 chat. Either user id may be the current user; last_message is null for a chat
 * without messages.
 */
data class ChatRoomDto(
    val user1_id: String,
    val user2_id: String,
    val last_message: String? = null,
)
