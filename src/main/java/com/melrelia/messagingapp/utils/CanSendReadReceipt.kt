package com.melrelia.messagingapp.utils

/**
 * A read receipt goes out only for a signed-in owner reading someone else's messages, while the
 * app is in the foreground with that sender's conversation open.
 */
fun canSendReadReceipt(
    ownerId: String?,
    senderId: String,
    activeChatUserId: String?,
    appInForeground: Boolean,
): Boolean =
    appInForeground &&
        !ownerId.isNullOrBlank() &&
        senderId.isNotBlank() &&
        !senderId.equals(ownerId, ignoreCase = true) &&
        senderId.equals(activeChatUserId, ignoreCase = true)
