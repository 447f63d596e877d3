/*
 * Forwards its arguments unchanged to SocketManager.recoverAuthenticationNow and returns that
 * call's result.
 */
package com.melrelia.messagingapp.api

import android.content.Context

import io.socket.client.Socket

private suspend fun recoverAuthentication(ctx: Context, sock: Socket, userId: String, presented: String, code: String) =
    SocketManager.recoverAuthenticationNow(ctx, sock, userId, presented, code)
