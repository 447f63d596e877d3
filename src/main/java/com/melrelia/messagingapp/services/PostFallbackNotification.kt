package com.melrelia.messagingapp.services

import android.content.Context
import com.melrelia.messagingapp.components.previewText
import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.utils.SessionManager

/**
 * Posts a fallback chat notification. The preview uses the locally cached
 * message text when it exists and isn't blank, otherwise a generic text.
 * Nothing is posted if the signed-in user changed in the meantime.
 */
internal suspend fun postFallbackNotification(
    appContext: Context,
    myId: String,
    senderId: String,
    resolvedName: String,
    messageId: String,
) {
    // A failed lookup is treated like a missing or blank message.
    val text = runCatching {
        ChatRepository.get(appContext, myId).dao.find(messageId)
    }.getOrNull()?.takeIf { it.content.isNotBlank() }?.let {
        it.previewText()
    } ?: "New message"
    // Checked after the suspending lookup, so a sign-out or account switch during the read still
    // suppresses the notification.
    if (SessionManager.getUserId(appContext) != myId) return
    ChatBubbleNotifications.post(appContext, senderId, resolvedName, text, messageId)
}
