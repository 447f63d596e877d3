/*
 * Opens a separate Socket.IO client to StandIn as the given account and records each payload of
 * the named events, in the order they arrive, for first() to read. The constructor blocks up to 10
 * s for the connection and throws if it fails; close() disconnects the client.
 */
package com.melrelia.messagingapp.location

import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.api.AuthResponse
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** The other phone's live connection to the stand-in, recording what it is sent. */
class ChildSocket(account: AuthResponse, vararg events: String) : AutoCloseable {
    /**
     * The list is a CopyOnWriteArrayList because the socket's listener threads add entries while
     * the test thread reads them.
     */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    private val socket: Socket = IO.socket(StandIn.baseUrl, IO.Options().apply {
        auth = mapOf("token" to account.token)
        query = "userId=${account.userId}"
        transports = arrayOf("websocket")
        forceNew = true
    })

    init {
        events.forEach { event ->
            socket.on(event) { args -> (args.firstOrNull() as? JSONObject)?.let { received += event to it } }
        }
        socket.connect()
        val end = System.currentTimeMillis() + 10_000
        while (!socket.connected() && System.currentTimeMillis() < end) Thread.sleep(20)
        check(socket.connected()) { "socket did not connect" }
    }

    fun first(event: String): JSONObject? = received.firstOrNull { it.first == event }?.second

    override fun close() {
        socket.disconnect()
        socket.close()
    }
}
