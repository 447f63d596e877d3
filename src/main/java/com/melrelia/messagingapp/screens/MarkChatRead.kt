/*
 * Marks targetId's chat read through FloatingChats for the current user.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.utils.FloatingChats

fun markChatRead(currentUserId: String, targetId: String) {
    FloatingChats.act(currentUserId) { it.markRead(targetId) }
}
