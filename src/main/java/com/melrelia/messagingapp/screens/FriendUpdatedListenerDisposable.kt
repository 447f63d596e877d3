/*
 * Removes the given listener from the socket's "friend_updated" event when Compose disposes the
 * effect that returned this result.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.DisposableEffectResult
import io.socket.client.Socket
import io.socket.emitter.Emitter

class FriendUpdatedListenerDisposable(private val socket: Socket, private val listener: Emitter.Listener) : DisposableEffectResult {
    override fun dispose() { socket.off("friend_updated", listener) }
}
