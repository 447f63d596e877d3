package com.melrelia.messagingapp.services

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.SocketManager
import kotlinx.coroutines.delay

/**
 * Polls SocketManager.socket.connected() every 4 seconds and mirrors the
 * result into [connected]; any failure while checking counts as disconnected.
 */
internal suspend fun pollSocketConnection(connected: MutableState<Boolean>) {
    // Never returns; stops only when the calling coroutine is cancelled.
    while (true) {
        // A thrown check reads as disconnected.
        val isConnected = runCatching { SocketManager.getSocket().connected() }.getOrDefault(false)
        connected.value = isConnected
        delay(4_000)
    }
}
