/*
 * Waits delayMs, then reconnects the socket with the stored access credentials, but only if the
 * saved session still belongs to userId.
 */
package com.melrelia.messagingapp.api

import android.content.Context

import com.melrelia.messagingapp.utils.SessionManager

import io.socket.client.Socket

import kotlinx.coroutines.delay

private suspend fun scheduleReconnect(delayMs: Long, ctx: Context, userId: String, sock: Socket) {
    // Missing credentials end without reconnecting.
    delay(delayMs); val credentials = SessionManager.credentials(ctx) ?: return
    if (credentials.userId == userId) SocketManager.reconnectWith(sock, userId, credentials.access)
}
