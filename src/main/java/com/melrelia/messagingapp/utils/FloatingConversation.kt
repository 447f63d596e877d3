package com.melrelia.messagingapp.utils

/**
 * One conversation held in the floating chat tray. Groups always count as family.
 */
data class FloatingConversation(
    val id: String,
    val name: String,
    val avatarUrl: String?,
    val isGroup: Boolean,
    val isFamily: Boolean,
)
