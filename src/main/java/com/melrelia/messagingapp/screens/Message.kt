/*
 * Holds one chat message. Every field except senderId and content has a default, and the timestamp
 * comes from the clock at construction.
 */
package com.melrelia.messagingapp.screens

data class Message(
    val senderId: String,
    val content: String,
    val senderUsername: String = "User",
    val localId: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val status: String = "sent",
    val reactions: Map<String, String> = emptyMap(),
    val localMediaPath: String? = null,
    val serverId: String? = null
)
