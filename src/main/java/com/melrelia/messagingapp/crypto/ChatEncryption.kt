/*
 * Encrypts outgoing chat messages for their participants and decrypts incoming ones on behalf of
 * one fixed user. Before encrypting, it checks that the current session still belongs to that user
 * and publishes the user's own public key once per session token, serialized by a mutex. It then
 * gathers participant ids: the recipient plus the user for direct messages, or the fetched member
 * list for groups. It loads each other participant's public key from the server and hands the
 * content and key map to the ChatCipher. Every step emits trace events, and failures are traced
 * and then rethrown unchanged.
 */
package com.melrelia.messagingapp.crypto

import android.content.Context
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.PublicKeyDto
import com.melrelia.messagingapp.local.MessageEntity
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Coordinates chat cryptography with backend session state.
 *
 * Public keys are published once per authenticated session.
 */
class ChatEncryption(
    private val userId: String,
    private val currentSession: () -> SessionManager.Session?,
    private val api: AuthApiService,
    private val engine: ChatCipher,
    private val traceFor: (String) -> ChatSendTrace = { ChatSendTrace.NONE },
) {
    // Production wiring: a Retrofit client over AuthHttp.base at AppConfig.BASE_URL, a
    // Keystore-backed cipher bound to userId, and a session lookup through the application context
    // that runs again on every call rather than once.
    constructor(context: Context, userId: String) : this(
        userId = userId,
        currentSession = { SessionManager.getSession(context.applicationContext) },
        api = Retrofit.Builder()
            .client(AuthHttp.base)
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java),
        engine = KeystoreChatCipher(userId),
        traceFor = { ChatSendTrace.android(it) },
    )

    // Serializes publication so that concurrent encrypt calls cannot both publish the key for the
    // same token.
    private val publicationLock = Mutex()
    // Token whose publication last succeeded; a different token, such as one issued after a new
    // login, triggers a new publication.
    private var publishedToken: String? = null

    // Throws IllegalArgumentException when there is no session or the session belongs to another
    // account, so no request runs under the wrong identity.
    private fun session(): SessionManager.Session {
        val value = currentSession()?.takeIf { it.userId == userId }
        require(value != null) { "Chat session changed" }
        return value
    }

    // A token such as "bearer abc" passes through unchanged because the prefix check ignores case,
    // while "abc" becomes "Bearer abc".
    private fun authorization(token: String): String =
        if (token.startsWith("Bearer ", ignoreCase = true)) token else "Bearer $token"

    /** Publish once per authenticated session without crossing account boundaries. */
    suspend fun publishPublicKey(trace: ChatSendTrace = traceFor("initialization")) {
        publicationLock.withLock {
            val active = session()
            if (publishedToken == active.token) {
                trace.event("own_key.publish.cached", "")
                return
            }
            trace.event("own_key.load.start", "")
            val publicKey = try {
                engine.publicKey()
            } catch (exception: Exception) {
                trace.failure("own_key.load", exception)
                throw exception
            }
            trace.event("own_key.load.ok", "base64Chars=${publicKey.length}")
            trace.event("own_key.publish.start", "method=PUT bodyField=publicKey")
            val response = try {
                api.putPublicKey(authorization(active.token), userId, PublicKeyDto(publicKey))
            } catch (exception: Exception) {
                trace.failure("own_key.publish.transport", exception)
                throw exception
            }
            trace.event(
                "own_key.publish.response",
                "http=${response.code()}${
                    if (response.isSuccessful) "" else " reason=${response.safeErrorReason()}"
                }",
            )
            // The token is recorded only after a successful response and an unchanged session, so
            // a failed or outdated publication is retried on the next call.
            check(response.isSuccessful) { "Public key publication failed: HTTP ${response.code()}" }
            check(session() == active) { "Chat session changed" }
            publishedToken = active.token
        }
    }

    /** Fetch every eligible recipient key, then encrypt with the current local session. */
    suspend fun encrypt(message: MessageEntity): String {
        val trace = traceFor(message.id)
        trace.event("encrypt.prepare", "kind=${if (message.groupId == null) "direct" else "group"}")
        // The session is captured before publishing, and later steps compare against it to detect
        // an account switch during the network calls.
        val active = session()
        publishPublicKey(trace)
        val authHeader = authorization(active.token)
        val groupId = message.groupId
        val participantIds = if (groupId == null) {
            // If recipientId equals userId, the set collapses to a single entry; a direct message
            // without a recipient throws here.
            setOf(requireNotNull(message.recipientId), userId)
        } else {
            trace.event("group.members.start", "")
            val membershipResponse = api.getGroupMembers(authHeader, groupId)
            trace.event(
                "group.members.response",
                "http=${membershipResponse.code()} members=${membershipResponse.body()?.size ?: 0}",
            )
            check(membershipResponse.isSuccessful) {
                "Could not load group participants: HTTP ${membershipResponse.code()}"
            }
            // Blank ids are dropped and duplicates are merged; an empty list, or one without the
            // sender, aborts encryption.
            membershipResponse.body()
                .orEmpty()
                .mapNotNull { member -> member.id.takeIf(String::isNotBlank) }
                .toSet()
                .also { members ->
                    check(members.isNotEmpty() && members.contains(userId)) {
                        "Group membership is unavailable"
                    }
                }
        }

        // The sender's own key comes from the local engine, while each other participant's key is
        // fetched one request at a time.
        val publicKeys = participantIds.associateWith { participantId ->
            if (participantId == userId) {
                engine.publicKey()
            } else {
                trace.event("recipient_key.fetch.start", "method=GET")
                val response = try {
                    api.getPublicKey(authHeader, participantId)
                } catch (exception: Exception) {
                    trace.failure("recipient_key.fetch.transport", exception)
                    throw exception
                }
                trace.event(
                    "recipient_key.fetch.response",
                    "http=${response.code()} keyPresent=${!response.body()?.publicKey.isNullOrBlank()}${
                        if (response.isSuccessful) "" else " reason=${response.safeErrorReason()}"
                    }",
                )
                check(response.isSuccessful) {
                    "Recipient public key unavailable: HTTP ${response.code()}"
                }
                // A successful response with a missing or blank key still fails, so no participant
                // is left without a key.
                response.body()
                    ?.publicKey
                    ?.takeIf { it.isNotBlank() }
                    ?.also { key ->
                        trace.event(
                            "recipient_key.fetch.ok",
                            "base64Chars=${key.length} whitespace=${key.any(Char::isWhitespace)}",
                        )
                    }
                    ?: throw IllegalArgumentException("Recipient public key unavailable")
            }
        }

        // Keys fetched under one account's token are never used once the active session has
        // changed.
        check(session() == active) { "Chat session changed" }
        trace.event(
            "encrypt.start",
            "participants=${publicKeys.size} aes=AES-256-GCM " +
                "rsa=RSA-PKCS1-v1_5",
        )
        // Elapsed time uses integer division, so 2,500,000 ns is reported as 2 ms.
        val started = System.nanoTime()
        return try {
            // Group messages have no recipientId, so the sender's own id is passed in that
            // position.
            engine.encrypt(
                message.content,
                publicKeys,
                message.recipientId ?: userId,
                trace,
            ).also { payload ->
                trace.event(
                    "encrypt.ok",
                    "payloadChars=${payload.length} elapsedMs=${
                        (System.nanoTime() - started) / 1_000_000
                    }",
                )
            }
        } catch (exception: Exception) {
            trace.failure("encrypt", exception)
            throw exception
        }
    }

    // Decryption bypasses the session check and tracing and delegates straight to the engine.
    fun decrypt(content: String): String = engine.decrypt(content)
}
