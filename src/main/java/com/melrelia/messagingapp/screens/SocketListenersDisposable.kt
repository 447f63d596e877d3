/*
 * Holds a socket and one listener per event so that dispose can detach exactly those listeners
 * with socket.off(event, listener). Removal matches by listener object, so the instances passed
 * here must be the very ones that were registered. Other listeners on the same events stay
 * attached.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.DisposableEffectResult
import io.socket.client.Socket
import io.socket.emitter.Emitter

class SocketListenersDisposable(
    private val socket: Socket,
    private val onConnect: Emitter.Listener,
    private val onDisconnect: Emitter.Listener,
    private val onGroupAdded: Emitter.Listener,
    private val onGroupDeleted: Emitter.Listener,
    private val onGroupRemoved: Emitter.Listener,
    private val onNewMessage: Emitter.Listener,
    private val onGroupMessage: Emitter.Listener,
    private val onGroupTypingStart: Emitter.Listener,
    private val onGroupTypingStop: Emitter.Listener,
    private val onVibeUpdated: Emitter.Listener,
    private val onTypingStart: Emitter.Listener,
    private val onTypingStop: Emitter.Listener,
    private val onFriendUpdated: Emitter.Listener,
    private val onAccountBanned: Emitter.Listener,
    private val onAccountStatusChange: Emitter.Listener,
    private val onConnectError: Emitter.Listener,
    private val onSystemNotice: Emitter.Listener,
    private val onAppsLimitsUpdate: Emitter.Listener
) : DisposableEffectResult {
    override fun dispose() {
        // The connect and disconnect events use the library constants; the other events are string
        // names that must match the names used when registering.
        socket.off(Socket.EVENT_CONNECT, onConnect)
        socket.off(Socket.EVENT_DISCONNECT, onDisconnect)
        socket.off("group:added", onGroupAdded)
        socket.off("group:deleted", onGroupDeleted)
        socket.off("group:removed", onGroupRemoved)
        socket.off("message:new", onNewMessage)
        socket.off("group_message:new", onGroupMessage)
        socket.off("group_typing:start", onGroupTypingStart)
        socket.off("group_typing:stop", onGroupTypingStop)
        socket.off("vibe:updated", onVibeUpdated)
        socket.off("typing:start", onTypingStart)
        socket.off("typing:stop", onTypingStop)
        socket.off("friend_updated", onFriendUpdated)
        socket.off("account:banned", onAccountBanned)
        // onAccountBanned is detached from two events, account:banned and auth:banned, so both
        // lines are needed to remove it fully.
        socket.off("auth:banned", onAccountBanned)
        socket.off("account:status_change", onAccountStatusChange)
        socket.off("connect_error", onConnectError)
        socket.off("notice:update", onSystemNotice)
        socket.off("apps:limits_update", onAppsLimitsUpdate)
    }
}
