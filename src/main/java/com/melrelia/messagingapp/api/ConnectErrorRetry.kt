package com.melrelia.messagingapp.api

import android.content.Context

import com.melrelia.messagingapp.utils.AccountStatusVerifier

import io.socket.client.Socket

import kotlinx.coroutines.delay

import org.json.JSONObject

private suspend fun connectErrorRetry(restricted: Boolean, ctx: Context, backoff: Long, sock: Socket, userId: String, code: String?, refusal: JSONObject, attempt: Int, presented: String) {
    if (restricted) {
        AccountStatusVerifier.requestCheck(ctx) { SocketManager.statusApi() }
        // Restricted accounts: re-check the account status and retry the
        // handshake no more often than every 30 seconds.
        delay(maxOf(30_000L, backoff))
        SocketManager.retryHandshake(ctx, sock, userId)
        return
    }
    if (code == "RATE_LIMITED") {
        // Wait for the server's retry_after (seconds), capped at 15 min.
        val retryAfter = refusal.optJSONObject("data")?.optLong("retry_after", 0L)?.times(1_000L) ?: 0L
        delay(maxOf(retryAfter, backoff).coerceAtMost(15 * 60_000L))
        SocketManager.retryHandshake(ctx, sock, userId)
        return
    }

    if (code in SocketManager.AUTH_REFUSALS) {
        // Repeated authentication refusals wait one backoff before recovering.
        if (attempt > 0) delay(backoff)
        SocketManager.recoverAuthenticationNow(ctx, sock, userId, presented, code!!)
        return
    }
    // Any other error retries the handshake after one backoff.
    delay(backoff)
    SocketManager.retryHandshake(ctx, sock, userId)
}
