/*
 * Runs a presence loop tied to one connected socket. Every 45 seconds it emits a heartbeat and the
 * app's foreground state, and refreshes the family widget's presence data when a context is given.
 */
package com.melrelia.messagingapp.api

import android.content.Context
import com.melrelia.messagingapp.utils.ActiveChatTracker
import com.melrelia.messagingapp.utils.PresenceRepository
import com.melrelia.messagingapp.widgets.FamilyWidgetStore
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

internal suspend fun CoroutineScope.presenceHeartbeat(
    connectedSocket: Socket,
    appContext: Context?,
    userId: String
) {
    while (isActive) {
        val currentSocket = SocketManager.socket
        // Ends the loop once SocketManager holds a different socket or this one disconnects, so a
        // stale loop never emits on a replaced connection.
        if (currentSocket !== connectedSocket || !connectedSocket.connected()) break
        connectedSocket.emit("presence:heartbeat")
        connectedSocket.emit(
            "app:state",
            JSONObject().put("in_foreground", ActiveChatTracker.isAppInForeground())
        )
        appContext?.let {
            FamilyWidgetStore.presences(it, userId, PresenceRepository.statuses.value)
        }
        delay(45_000)
    }
}
