/*
 * Delivers an encrypted guardian message over a socket and returns the server-assigned id.
 * deliverGuardianMessage passes awaitGuardianReceipt two steps. The subscribe step listens for
 * "message:saved" events and returns a function that removes that listener. The emit step sends
 * "message:send" with an acknowledgement callback. Both paths turn the JSON payload into a
 * receipt, and the default wait is 12,000 ms.
 */
@file:JvmName("GuardianSocketDeliveryKt")

package com.melrelia.messagingapp.screens

import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter

import org.json.JSONObject

// Sends the encrypted message over the socket and waits for the server's receipt for the message id.
internal suspend fun deliverGuardianMessage(
    socket: Socket,
    messageId: String,
    guardian: String,
    encrypted: String,
    timeoutMillis: Long = 12_000,
    sessionCurrent: () -> Boolean,
): String = awaitGuardianReceipt(
    messageId = messageId,
    sessionCurrent = sessionCurrent,
    subscribe = { received ->
        val listener = Emitter.Listener { args ->
            (args.firstOrNull() as? JSONObject)?.let { received(it.toGuardianReceipt()) }
        }
        socket.on("message:saved", listener)
        ({ socket.off("message:saved", listener) })
    },
    emit = { received ->
        socket.emit(
            "message:send",
            JSONObject().put("local_id", messageId).put("recipient_id", guardian).put("content", encrypted),
            Ack { args -> (args.firstOrNull() as? JSONObject)?.let { received(it.toGuardianReceipt()) } },
        )
    },
    timeoutMillis = timeoutMillis,
)

/**
 * Takes the server id from "id" and falls back to "server_id" when "id" is blank; optString turns
 * missing fields into blank strings.
 */
private fun JSONObject.toGuardianReceipt() =
    GuardianMessageReceipt(
        serverId = optString("id").ifBlank { optString("server_id") },
        localId = optString("local_id"),
        error = optString("error"),
    )
