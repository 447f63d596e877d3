/*
 * Stores chat messages in a local Room database and converts between screen-level Message objects
 * and stored MessageEntity rows. Sending runs on an IO coroutine: it writes a row with a fresh
 * UUID and status "queued", then calls flushQueuedLocked with the socket while still holding the
 * mutex. Incoming entities pass through display decoding and then, for media messages only,
 * restoreEncryptedObject, and the whole batch is written inside one transaction. Top-level helpers
 * read optional JSON strings and parse timestamps.
 */
package com.melrelia.messagingapp.repository

import android.content.Context
import androidx.room.withTransaction
import com.melrelia.messagingapp.crypto.ChatSendTrace
import com.melrelia.messagingapp.local.MessageDao
import com.melrelia.messagingapp.local.MessageEntity
import com.melrelia.messagingapp.screens.Message
import io.socket.client.Socket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ChatRepository(private val context: Context, val token: String) {
    val localFileManager = LocalFileManager(context)

    private val db = MessagingDatabase.getDatabase(context)

    val dao: MessageDao = db.messageDao()
    val userId = getUserIdFromToken(token)

    /**
     * Held around each insert-and-flush, so concurrent send calls on this instance never
     * interleave their inserts and flushes.
     */
    private val sendLock = Mutex()

    private suspend fun decoded(entity: MessageEntity): MessageEntity =
        E2EEGateway.populateDisplayPlaintext(entity) { localMediaPath ->
            localFileManager.readEncryptedBytes(localMediaPath)
        }

    /**
     * Non-media entities are returned unchanged; only media messages take the restore call.
     */
    private suspend fun reconcile(entity: MessageEntity): MessageEntity =
        if (!entity.isMediaMessage) entity
        else restoreEncryptedObject(context, token, entity, userId)

    /** Stores the message locally as queued, then flushes the outgoing queue over the socket. */
    fun send(isGroup: Boolean, socket: Socket, targetId: String, content: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // The same id serves as the row's primary key and as the trace key, so trace events
            // can be matched to the stored row.
            val localId = UUID.randomUUID().toString()
            val trace = ChatSendTrace.android(localId)
            trace.event("queue.start", "kind=${if (isGroup) "group" else "direct"} socketConnected=${socket.connected()}")
            try {
                importConversation(targetId, isGroup)
                sendLock.withLock {
                    dao.insertMessage(
                         MessageEntity(
                            id = localId,
                            senderId = userId,
                            receiverId = targetId.takeIf { !isGroup },
                            groupId = targetId.takeIf { isGroup },
                            content = content,
                            timestamp = System.currentTimeMillis(),
                            status = "queued",
                            senderUsername = "Me"
                        )
                    )
                    trace.event("queue.persisted", "status=queued")
                    flushQueuedLocked(socket)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other errors are only recorded on the trace; the caller of send gets no signal.
                trace.failure("queue", e)
            }
        }
    }

    suspend fun syncMessages(entities: List<MessageEntity>) {
        db.withTransaction {
            // Each entity is decoded before reconcile sees it; an exception from any entity rolls
            // back every insert in this batch.
            entities.forEach { dao.insertMessages(listOf(reconcile(decoded(it)))) }
        }
    }
}

/**
 * A missing key, a blank value or the literal text "null" all yield null.
 */
fun JSONObject.optionalString(key: String): String? =
    optString(key).takeIf { it.isNotBlank() && it != "null" }

/**
 * Numbers are truncated to Long, numeric strings such as "42" give 42, ISO-8601 instant strings
 * become epoch milliseconds, and anything else gives 0.
 */
fun parseTimestamp(value: Any?): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
    else -> 0L
}

fun Message.toEntity(myUserId: String, targetId: String, isGroup: Boolean) = MessageEntity(
    id = localId.ifBlank { UUID.randomUUID().toString() },
    senderId = senderId,
    receiverId = if (isGroup) null else if (senderId == myUserId) targetId else myUserId,
    groupId = if (isGroup) targetId else null,
    content = content,
    timestamp = timestamp,
    isSeen = status == "seen",
    status = status,
    senderUsername = senderUsername,
    reactionsJson = JSONObject(reactions).toString(),
    localMediaPath = localMediaPath
)

/**
 * A stored "User" name is replaced by partnerName; reactionsJson that fails to parse yields an
 * empty map.
 */
fun MessageEntity.toMessage(partnerName: String = "User") = Message(
    senderId = senderId,
    content = content,
    senderUsername = senderUsername.takeUnless { it == "User" } ?: partnerName,
    localId = id,
    timestamp = timestamp,
    status = status,
    reactions = runCatching {
        JSONObject(reactionsJson).let { json -> json.keys().asSequence().associateWith { key -> json.getString(key) } }
    }.getOrDefault(emptyMap()),
    localMediaPath = localMediaPath,
    serverId = serverId
)
