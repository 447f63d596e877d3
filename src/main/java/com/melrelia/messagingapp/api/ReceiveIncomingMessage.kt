/*
 * Caches an incoming socket message, then handles messages from other users that arrived on the
 * still-current socket. For direct messages it sends a delivery acknowledgement and shows a
 * floating bubble; for group messages it shows a bubble only. Cancellation is rethrown, and other
 * errors are logged.
 */
package com.melrelia.messagingapp.api

import android.content.Context
import android.util.Log

import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.services.FloatingBubbleService

import io.socket.client.Socket

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun receiveIncomingMessage(
    repository: ChatRepository,
    payload: JSONObject,
    isGroup: Boolean,
    userId: String,
    connectedSocket: Socket,
    appContext: Context,
) {
    try {
        // Storing happens before any check, so messages with no id, own messages and messages on
        // stale sockets are still cached.
        repository.receive(payload, isGroup)

        // A blank or missing id falls back to message_id.
        val messageId = payload.optString("id").ifBlank { payload.optString("message_id") }
        val senderId = payload.optString("sender_id")
        if (messageId.isBlank()) return

        // Skip own messages and messages that arrived on a stale socket or for another user.
        if (senderId.isBlank() || senderId == userId) return
        // Identity comparison: the socket this handler was bound to must still be the manager's
        // current socket.
        if (SocketManager.socket !== connectedSocket || SocketManager.currentUserId != userId) return

        if (!isGroup) {
            connectedSocket.emit(
                "message:delivered",
                JSONObject()
                    .put("message_id", messageId)
                    .put("sender_id", senderId),
            )
            // The literal strings "null" and "User" count as no name, so null is passed.
            val senderName = payload.optString("sender_username").takeIf { it.isNotBlank() && it != "null" && it != "User" }
            FloatingBubbleService.showIncomingMessageBubble(
                context = appContext,
                chatId = senderId,
                chatName = senderName,
                messageId = messageId
            )
        } else {
            val groupId = payload.optString("group_id")
            // Group messages without a group_id get no bubble.
            if (groupId.isNotBlank()) {
                val groupName = payload.optString("group_name").takeIf { it.isNotBlank() && it != "null" } ?: "Family Group"
                val senderName = payload.optString("sender_username").takeIf { it.isNotBlank() && it != "null" && it != "User" }
                FloatingBubbleService.showIncomingMessageBubble(
                    context = appContext,
                    chatId = groupId,
                    chatName = groupName,
                    messageId = messageId,
                    isGroup = true,
                    senderName = senderName
                )
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("SocketManager", "Unable to cache incoming message", e)
    }
}
