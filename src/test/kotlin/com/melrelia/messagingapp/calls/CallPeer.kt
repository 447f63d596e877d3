/*
 * CallPeer plays the second phone in a call. Its constructor hooks a list of call events into
 * received, connects a socket.io client as the account, waits for the connection and then uploads
 * a newly made RSA public key. Tests send with emit, negotiate or call, and read replies with
 * await, which scans everything received so far, so an event that arrived before the await is
 * still found. waitFor idles the main looper between checks so the app's own main-thread work
 * moves on while the peer waits, and close() drops the listeners and disconnects.
 */
package com.melrelia.messagingapp.calls

import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.api.CreateGroupRequest
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.security.KeyPairGenerator
import java.util.Base64
import org.robolectric.shadows.ShadowLooper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The other phone of a call: an account on the stand-in with its own live socket. */
class CallPeer(val account: AuthResponse) : AutoCloseable {
    val id: String = checkNotNull(account.userId)
    /**
     * Entries are appended from the socket client's threads while the test thread reads the list,
     * hence a copy-on-write list.
     */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    private val socket: Socket = IO.socket(StandIn.baseUrl, IO.Options().apply {
        auth = mapOf("token" to account.token)
        query = "userId=$id"
        transports = arrayOf("websocket")
        forceNew = true
    })

    init {
        // Only these events are kept, and only when their first argument is a JSONObject.
        listOf("call:incoming", "call:created", "call:joined", "call:participant_joined", "call:participant_left",
            "call_ended", "call:error", "active_call_started", "call:offer_received", "call:answer_received",
            "call:ice_candidate_received").forEach { event ->
            socket.on(event) { args -> (args.firstOrNull() as? JSONObject)?.let { received += event to it } }
        }
        socket.connect()
        waitFor("peer socket") { socket.connected() }
        // Each peer makes a fresh 2048-bit pair; only the public key is sent, as Base64 of its
        // encoded form, and the upload must succeed.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public
        val body = JSONObject().put("publicKey", Base64.getEncoder().encodeToString(key.encoded)).toString()
        OkHttpClient().newCall(Request.Builder().url("${StandIn.baseUrl}api/users/$id/public-key")
            .header("Authorization", TestAccounts.bearer(account)).put(body.toRequestBody("application/json".toMediaType())).build())
            .execute().use { check(it.isSuccessful) }
    }

    fun emit(event: String, payload: JSONObject) {
        socket.emit(event, payload)
    }

    /** This phone's side of the negotiation with [to]: an offer or answer ([field], [type]), then one candidate. */
    fun negotiate(callId: String, to: String, event: String, field: String, type: String) {
        // A fixed minimal session description; field and type come from the caller, and one host
        // candidate follows it.
        val description = JSONObject().put("type", type).put("sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        emit(event, JSONObject().put("call_id", callId).put("recipientId", to).put(field, description))
        val candidate = JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)
        emit("call:ice_candidate", JSONObject().put("call_id", callId).put("recipientId", to).put("candidate", candidate))
    }

    /** Places a call from this phone and returns its id. */
    fun call(recipientId: String? = null, groupId: String? = null): String {
        // The id is made here and matched in call:created, so an earlier call's created event in
        // received is not taken for this one.
        val id = UUID.randomUUID().toString()
        val payload = JSONObject().put("call_id", id).put("isVideoCall", false)
        // A group id wins over recipientId when both are given.
        if (groupId != null) payload.put("group_id", groupId) else payload.put("recipientId", recipientId)
        emit("call:initiate", payload)
        await("call:created") { it.optString("call_id") == id }
        return id
    }

    /** The first [event] received whose payload matches. */
    fun await(event: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        var found: JSONObject? = null
        waitFor(event) {
            // received is never cleared, so awaiting the same event twice with the default match
            // returns the first payload both times.
            found = received.firstOrNull { it.first == event && match(it.second) }?.second
            found != null
        }
        return found!!
    }

    override fun close() {
        // off() removes every listener first, so nothing is appended to received after close.
        socket.off()
        socket.disconnect()
    }

    companion object {
        /** Two accounts that are friends, so they may call each other. */
        fun friends(first: AuthResponse, second: AuthResponse) = runBlocking {
            // first sends the request and second accepts it; if either call fails, the check stops
            // the test.
            check(TestAccounts.api.sendFriendRequest(TestAccounts.bearer(first), mapOf("receiverId" to second.userId!!)).isSuccessful)
            check(TestAccounts.api.acceptFriendRequest(TestAccounts.bearer(second), mapOf("senderId" to first.userId!!)).isSuccessful)
        }

        fun group(owner: AuthResponse, name: String, vararg members: AuthResponse): String = runBlocking {
            checkNotNull(TestAccounts.api.createGroup(TestAccounts.bearer(owner), CreateGroupRequest(name, members.map { it.userId!! })).body()).id
        }

        /** Polls [condition] while letting the phone's main looper run. */
        fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
            val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            while (!condition()) {
                check(System.nanoTime() < end) { "timed out waiting for $what" }
                // The condition is checked before any idling; each round then runs the main
                // looper's due work and sleeps 20 ms.
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
        }
    }
}
