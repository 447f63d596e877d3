package com.melrelia.messagingapp.utils

/**
 * The conversation on screen and whether a chat-capable screen is in the foreground; read by
 * notifications, bubbles and read receipts.
 */
object ActiveChatTracker {
    @Volatile var currentChatUserId: String? = null
    @Volatile var currentChatGroupId: String? = null
    @Volatile private var appInForeground = false

    fun isAppInForeground(): Boolean = appInForeground

    fun setAppInForeground(value: Boolean) {
        appInForeground = value
    }
}
