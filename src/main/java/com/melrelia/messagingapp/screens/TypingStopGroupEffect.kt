/*
 * Suspend callable that waits two seconds, then emits a group typing-stop event naming the group
 * over the shared socket.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.SocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject

class TypingStopGroupEffect(
    private val targetId: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(2000)
        // Nothing is sent while SocketManager holds no socket, because of the safe call.
        SocketManager.socket?.emit("group_typing:stop", JSONObject().put("group_id", targetId))
    }
}
