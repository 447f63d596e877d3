/*
 * Sends the messages queued in the chat repository over a newly connected socket, setting up
 * encryption first. Any exception along the way is logged instead of thrown.
 */
package com.melrelia.messagingapp.api

import android.content.Context
import android.util.Log
import com.melrelia.messagingapp.repository.ChatRepository
import io.socket.client.Socket

internal suspend fun flushCachedMessages(
    appContext: Context,
    userId: String,
    connectedSocket: Socket
) {
    try {
        val repo = ChatRepository.get(appContext, userId)
        // Set up encryption before flushing queued messages
        repo.initializeEncryption()
        repo.flushQueued(connectedSocket)
    } catch (e: Exception) {
        Log.e("SocketManager", "Unable to flush cached messages", e)
    }
}
