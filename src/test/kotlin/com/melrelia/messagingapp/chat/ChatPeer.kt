/*
 * Plays the other phone in a conversation, using its own account, key pair and socket connection.
 * The constructor registers a listener for every event in EVENTS and then blocks until the socket
 * connects. Each received payload is appended to `received`, where `await` later scans for it.
 * Outgoing texts are sealed with the recipients' published keys, which `keyOf` polls for, before
 * `send` or `sendToGroup` emits them. Incoming ones are opened with the peer's private key.
 * `close` detaches the listeners before disconnecting.
 */
package com.melrelia.messagingapp.chat

import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.TestKeyStore
import com.melrelia.messagingapp.api.AuthResponse
import android.os.Looper
import io.socket.client.IO
import org.robolectric.shadows.ShadowLooper
import io.socket.client.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.melrelia.messagingapp.api.PublicKeyDto
import com.melrelia.messagingapp.crypto.HybridMessageCrypto
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The other phone of a conversation: an account on the stand-in with its own live socket. */
class ChatPeer(val account: AuthResponse) : AutoCloseable {
    /**
     * Construction throws at once if the account has no user id or username.
     */
    val id: String = checkNotNull(account.userId)
    val name: String = checkNotNull(account.username)
    val bearer get() = TestAccounts.bearer(account)
    /**
     * Socket listeners append from the client's own threads while the test thread scans, so the
     * list must tolerate concurrent reads and writes.
     */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    /**
     * The private half of this pair never leaves this object; only the public half is published.
     */
    private val keys = TestKeyStore.rsaPair()

    /**
     * `forceNew` gives this peer a connection of its own rather than one shared with other sockets
     * to the same server. Websocket-only skips the polling transport.
     */
    val socket: Socket = IO.socket(StandIn.baseUrl, IO.Options().apply {
        auth = mapOf("token" to account.token)
        query = "userId=$id"
        transports = arrayOf("websocket")
        forceNew = true
    })

    init {
        // Payloads that are not a JSONObject are dropped, and events missing from EVENTS are never
        // recorded.
        EVENTS.forEach { event ->
            socket.on(event) { args -> (args.firstOrNull() as? JSONObject)?.let { received += event to it } }
        }
        socket.connect()
        // The constructor blocks up to the default 10 s and throws if the socket has not connected
        // by then.
        waitFor("connected") { socket.connected() }
    }

    fun emit(event: String, payload: JSONObject) {
        socket.emit(event, payload)
    }

    /** Publishes this phone's chat key, as the app does at sign-in. */
    fun publishKey() = runBlocking {
        val encoded = Base64.getEncoder().encodeToString(keys.public.encoded)
        // `check` throws IllegalStateException if the server rejects the key.
        check(TestAccounts.api.putPublicKey(bearer, id, PublicKeyDto(encoded)).isSuccessful)
    }

    fun decrypt(content: String): String = HybridMessageCrypto.decrypt(content, keys.private, id)

    /** [userId]'s published chat key; the app publishes its own in the background after sign-in. */
    private fun keyOf(userId: String): String {
        // Polls until the user has published a key; `waitFor` throws after 10 s if none appears.
        var key: String? = null
        waitFor("$userId's chat key") {
            key = runBlocking { TestAccounts.api.getPublicKey(bearer, userId).body()?.publicKey }
            key != null
        }
        return key!!
    }

    /** [text] sealed for [recipientId] and this phone, with the recipient's published key. */
    fun encryptFor(recipientId: String, text: String): String {
        val mine = Base64.getEncoder().encodeToString(keys.public.encoded)
        // Sealing for the sender too keeps the stored message readable from both ends.
        return HybridMessageCrypto.encryptForRecipients(text, mapOf(recipientId to keyOf(recipientId), id to mine), recipientId)
    }

    /** [text] sealed for every member of [groupId], with their published keys. */
    fun encryptForGroup(groupId: String, text: String): String = runBlocking {
        val members = checkNotNull(TestAccounts.api.getGroupMembers(bearer, groupId).body()).map { it.id }
        // The peer's own key is encoded locally; only the other members' keys are fetched.
        val keys = members.associateWith { member ->
            if (member == id) Base64.getEncoder().encodeToString(this@ChatPeer.keys.public.encoded) else keyOf(member)
        }
        HybridMessageCrypto.encryptForRecipients(text, keys, id)
    }

    fun sendToGroup(groupId: String, text: String): String {
        val localId = UUID.randomUUID().toString()
        emit("group_message:send", JSONObject().put("group_id", groupId).put("content", encryptForGroup(groupId, text)).put("local_id", localId))
        return localId
    }

    /** Sends [text] to [recipientId] the way the app's socket send does; returns the local id. */
    fun send(recipientId: String, text: String): String {
        // The random local id is returned so a caller can match the server's status or error
        // events to this send.
        val localId = UUID.randomUUID().toString()
        emit("message:send", JSONObject().put("recipient_id", recipientId).put("content", encryptFor(recipientId, text)).put("local_id", localId))
        return localId
    }

    /** The first [event] received whose payload matches. */
    fun await(event: String, timeoutMs: Long = 10_000, match: (JSONObject) -> Boolean = { true }): JSONObject {
        var found: JSONObject? = null
        waitFor(event, timeoutMs) {
            // This reads without removing, so a second call with the same match returns the same
            // event.
            found = received.firstOrNull { it.first == event && match(it.second) }?.second
            found != null
        }
        return found!!
    }

    override fun close() {
        // Listeners come off first, so nothing more is appended once the disconnect starts.
        socket.off()
        socket.disconnect()
    }

    companion object {
        val EVENTS = listOf(
            "message:new", "message:status", "message:saved", "message:error", "typing:start", "typing:stop",
            "group_message:new", "group_typing:start", "group_typing:stop", "group:added", "group:removed",
            "group:deleted", "friend_updated", "live_audio:start", "live_audio:chunk", "live_audio:stop",
        )

        /** Two accounts that are friends: the phone's and the peer's. */
        fun friends(): Pair<AuthResponse, AuthResponse> {
            val phone = TestAccounts.register("phone")
            val other = TestAccounts.register("peer")
            // Registration order fixes which account is `first` in the returned pair.
            befriend(phone, other)
            return phone to other
        }

        /**
         * `a` must request before `b` can accept; both steps throw if the server refuses.
         */
        fun befriend(a: AuthResponse, b: AuthResponse) = runBlocking {
            check(TestAccounts.api.sendFriendRequest(TestAccounts.bearer(a), mapOf("receiverId" to b.userId!!)).isSuccessful)
            check(TestAccounts.api.acceptFriendRequest(TestAccounts.bearer(b), mapOf("senderId" to a.userId!!)).isSuccessful)
        }

        fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            // The condition is tested before any sleep, so a wait that is already satisfied
            // returns at once.
            while (!condition()) {
                check(System.nanoTime() < end) { "timed out waiting for $what" }
                // The phone's main thread keeps running while the other phone is awaited.
                if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
        }
    }
}
