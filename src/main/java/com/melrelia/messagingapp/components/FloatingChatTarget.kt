/*
 * Identifies a chat by id, with a display name, optional avatar and group and family flags.
 */
package com.melrelia.messagingapp.components

data class FloatingChatTarget(
    val id: String,
    val name: String,
    val avatarUrl: String?,
    val isGroup: Boolean,
    val isFamily: Boolean,
)
