/*
 * Reports incomingServerIds as read to targetId through SocketManager, but only for direct chats
 * and only while isResumed is true.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.SocketManager

fun markIncomingMessagesRead(
    isGroupChat: Boolean,
    targetId: String,
    incomingServerIds: List<String>,
    isResumed: MutableState<Boolean>
) {
    if (!isGroupChat && isResumed.value) {
        SocketManager.markMessagesRead(targetId, incomingServerIds)
    }
}
