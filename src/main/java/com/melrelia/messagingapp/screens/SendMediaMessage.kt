package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.local.ChatDatabaseHelper

/**
 * Sends an uploaded attachment's message text ("[IMAGE]…" or "[VOICE]…") through the same queue
 * as typed messages.
 */
fun sendMediaMessage(
    content: String,
    targetId: String,
    isGroup: Boolean,
    dbHelper: ChatDatabaseHelper,
) {
    dbHelper.sendMessage(content, targetId, isGroup)
}
