/*
 * Carries one friend request: a numeric request id and the sender's id, username and email.
 */
package com.melrelia.messagingapp.api

data class FriendRequestDto(
    val request_id: Int,
    val sender_id: String,
    val username: String,
    val email: String
)
