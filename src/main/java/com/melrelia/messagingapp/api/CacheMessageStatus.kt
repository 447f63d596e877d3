/*
 * Writes a delivery status from a socket payload into the chat repository, keyed by recipient and
 * message id.
 */
package com.melrelia.messagingapp.api

import android.util.Log
import com.melrelia.messagingapp.repository.ChatRepository
import org.json.JSONObject

internal suspend fun cacheMessageStatus(chatRepository: ChatRepository, data: JSONObject) {
    try {
        chatRepository.updateStatus(
            data.optString("recipient_id"),
            data.optString("status"),
            data.optString("message_id")
        )
    } catch (e: Exception) {
        // Exceptions are logged and swallowed rather than passed on to the caller.
        Log.e("SocketManager", "Unable to cache message status", e)
    }
}
