/*
 * Stores and syncs one user's chat messages in a per-user Room database, bridging REST history,
 * socket events and the UI. Messages from the network pass through decoded() and then reconcile()
 * inside a database transaction before insertion, so ciphertext becomes text and local rows are
 * merged rather than duplicated. Outgoing messages are inserted as queued rows, and flushQueued
 * emits them over the socket under sendLock. Each emit is re-checked against the current session
 * and socket identity. Socket acknowledgements and status events update those rows afterwards.
 * Writes started from UI calls run on writeScope, whose SupervisorJob keeps one failed write from
 * cancelling the others.
 */
package com.melrelia.messagingapp.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.room.withTransaction
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.MessageDto
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.crypto.ChatEncryption
import com.melrelia.messagingapp.crypto.ChatSendFeedback
import com.melrelia.messagingapp.crypto.ChatSendTrace
import com.melrelia.messagingapp.crypto.ChatSocketPayload
import com.melrelia.messagingapp.crypto.CryptoManager
import com.melrelia.messagingapp.local.ChatDatabase
import com.melrelia.messagingapp.local.LegacyChatDatabaseHelper
import com.melrelia.messagingapp.local.MessageDao
import com.melrelia.messagingapp.local.MessageEntity
import com.melrelia.messagingapp.screens.Message
import com.melrelia.messagingapp.sos.SosAudioProvenance
import com.melrelia.messagingapp.utils.SessionManager
import io.socket.client.Socket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

/**
 * There is one instance per user id, obtained through get(). Each instance owns that user's
 * database, encryption helper, migration preferences and locks.
 */
class ChatRepository private constructor(
    context: Context,
    val userId: String
) {

    companion object {

        /**
         * Page size for history requests. Any page shorter than this is treated as the last page
         * of history.
         */
        private const val HISTORY_PAGE = 50
        /**
         * Caps how many history pages the SOS recording confirmation scan processes in one sync.
         */
        private const val MAX_CONFIRMATION_PAGES = 40
        /**
         * Cache keyed by user id. It is only read and written inside the synchronized get(), so
         * concurrent callers for the same user get the same repository.
         */
        private val instances = mutableMapOf<String, ChatRepository>()

        /**
         * Returns the cached repository for userId or creates it. Two users never share a
         * database, an encryption state or the queued send lock.
         */
        @Synchronized
        fun get(
            context: Context,
            userId: String
        ): ChatRepository {
            return instances.getOrPut(userId) {
                ChatRepository(
                    context,
                    userId
                )
            }
        }
    }

    /**
     * The application context is kept rather than the caller's context, and SosAudioProvenance is
     * attached to it once, when the repository is built.
     */
    private val appContext = context.applicationContext.also {
        SosAudioProvenance.attach(it)
    }

    internal val database =
        ChatDatabase.getDatabase(
            appContext,
            userId
        )

    val dao: MessageDao = database.messageDao()

    /**
     * Built on first use, so constructing the repository does no crypto work until a message is
     * encrypted or decrypted or the key is published.
     */
    private val encryption by lazy {
        ChatEncryption(
            appContext,
            userId
        )
    }

    internal val legacy =
        LegacyChatDatabaseHelper(
            appContext
        )

    /**
     * Guards conversation import and migration from the legacy helper.
     */
    internal val migrationLock =
        Mutex()

    /**
     * Preferences file scoped by user id, so migration progress recorded for one account does not
     * mark another account as migrated.
     */
    internal val migrated: SharedPreferences =
        appContext.getSharedPreferences(
            "room_chat_migration_$userId",
            Context.MODE_PRIVATE
        )

    /**
     * Publishes this device's public key on the IO dispatcher. It should run before peers need to
     * encrypt to this user.
     */
    suspend fun initializeEncryption(): Unit =
        withContext(Dispatchers.IO) {
            encryption.publishPublicKey()
        }

    /**
     * Returns the entity with readable content. Plaintext rows pass through unchanged. Encrypted
     * rows are decrypted, and if that fails the code reuses the plaintext of an already stored
     * copy of the same message.
     */
    internal suspend fun decoded(
        entity: MessageEntity
    ): MessageEntity {

        if (
            !CryptoManager.isEncryptedPayload(
                entity.content
            )
        ) {
            return entity
        }

        // On decryption failure the stored row is looked up by local id, then by server id. Its
        // content is used only if sender, recipient and group all match and it is not itself
        // ciphertext. Otherwise a fixed placeholder replaces the content, so ciphertext is never
        // stored.
        val content = try {
            encryption.decrypt(
                entity.content
            )
        } catch (e: Exception) {

            val existing =
                dao.find(entity.id)
                    ?: entity.serverId
                    ?.let { dao.find(it) }

            val stored =
                existing?.takeIf {
                    it.senderId == entity.senderId &&
                            it.recipientId == entity.recipientId &&
                            it.groupId == entity.groupId &&
                            !CryptoManager.isEncryptedPayload(
                                it.content
                            )
                }

            stored?.content ?: "Unable to decrypt this message on this device."
        }

        return entity.copy(
            content = content
        )
    }

    /**
     * Flow over every stored message for this user's database.
     */
    val allMessages =
        dao.observeAll()

    fun getDirectMessages(
        otherUserId: String
    ): Flow<List<MessageEntity>> {
        // Queries by this user's id and the partner's id.
        return dao.getDirectMessages(userId, otherUserId)
    }

    fun getGroupMessages(
        groupId: String
    ): Flow<List<MessageEntity>> {
        return dao.getGroupMessages(groupId)
    }

    /**
     * Flow of the newest message in one conversation. Groups are queried by group id alone, and
     * direct chats by the pair of user ids.
     */
    fun latestMessage(
        targetId: String,
        isGroup: Boolean
    ): Flow<MessageEntity?> {
        return if (isGroup) {
            dao.latestGroupMessage(targetId)
        } else {
            dao.latestDirectMessage(userId, targetId)
        }
    }

    /**
     * Pulls in the conversation's data on the IO dispatcher. syncMessages and receive both call
     * this before writing new rows.
     */
    suspend fun importConversation(
        targetId: String,
        isGroup: Boolean,
        username: String = "User"
    ): Unit = withContext(Dispatchers.IO) {

        importConversationIo(
            targetId = targetId,
            isGroup = isGroup,
            username = username
        )
    }

    private suspend fun importConversationIo(
        targetId: String,
        isGroup: Boolean,
        username: String
    ) {
        ImportConversation(targetId, this, isGroup, username).run()
    }

    /**
     * Returns stored content only when the row's sender is senderId or, for group previews, the
     * row's group id equals it. A row that matches neither returns null, the same as a missing
     * row.
     */
    suspend fun latestPreviewText(
        messageId: String,
        senderId: String
    ): String? = withContext(Dispatchers.IO) {
        dao.find(messageId)
            ?.takeIf { it.senderId == senderId || it.groupId == senderId }
            ?.content
    }

    //Gets & Store Chat History in DB
    suspend fun syncMessages(
        api: AuthApiService,
        token: String,
        targetId: String,
        isGroup: Boolean,
        username: String = "User"
    ) = withContext(Dispatchers.IO) {

        // Runs before the remote fetch so older local rows exist when the new rows are reconciled.
        importConversation(
            targetId,
            isGroup,
            username
        )

        // Normalises the token so it carries exactly one prefix: "abc" and "Bearer abc" both
        // become "Bearer abc".
        val authToken =
            "Bearer ${
                token.removePrefix(
                    "Bearer "
                )
            }"

        val entities: List<MessageEntity>
        // Holds the first page of direct history for the SOS recording scan after the write. It is
        // null for groups, which skip that scan.
        val directHistoryForRecordingProvenance:
                List<MessageDto>?

        if (!isGroup) {

            val response =
                api.getChatHistory(
                    authToken,
                    targetId
                )

            // A failed HTTP response aborts the sync before anything is written.
            if (!response.isSuccessful) {
                throw IllegalStateException(
                    "Chat history sync failed: ${
                        response.code()
                    }"
                )
            }

            val remoteMessages =
                response.body().orEmpty()

            directHistoryForRecordingProvenance =
                response.body().orEmpty()

            // Rows without a server id are dropped. The local id is preferred as the row id so a
            // message sent from this device maps onto its queued row. Status "read" is stored as
            // "seen", a missing status as "sent", and isRead is true for "seen" or "read".
            // Example: status "read" gives isRead=true and status="seen".
            entities = remoteMessages.mapNotNull {
                    message ->

                val serverId =
                    message.id
                        ?: return@mapNotNull null
                MessageEntity(
                    id =
                        message.localId
                            ?: serverId,

                    senderId =
                        message.senderId,

                    recipientId =
                        message.receiverId,

                    content =
                        message.content,

                    timestamp =
                        parseTimestamp(
                            message.createdAt
                        ),

                    isRead =
                        message.status in setOf(
                            "seen",
                            "read"
                        ),

                    status =
                        when (
                            message.status
                        ) {
                            "read" -> "seen"
                            else ->
                                message.status
                                    ?: "sent"
                        },

                    senderUsername =
                        if (
                            message.senderId ==
                            userId
                        ) {
                            "Me"
                        } else {
                            // The caller-supplied partner name is used for every message not sent
                            // by this user.
                            username
                        },

                    serverId = serverId
                )
            }

        } else {

            val response =
                api.getGroupMessages(
                    authToken,
                    targetId
                )

            if (!response.isSuccessful) {
                throw IllegalStateException(
                    "Group history sync failed: ${
                        response.code()
                    }"
                )
            }

            directHistoryForRecordingProvenance = null

            // Group rows are all kept, even without a server id. Each is tagged with targetId as
            // its group, and a missing sender name becomes "User", the placeholder that
            // reconcile() and toMessage() later replace.
            entities = response.body().orEmpty().map {
                    message ->

                MessageEntity(
                    id =
                        message.localId
                            ?: message.id,

                    senderId =
                        message.sender_id,

                    groupId = targetId,

                    content =
                        message.content,

                    timestamp =
                        parseTimestamp(
                            message.created_at
                        ),

                    senderUsername =
                        message.sender_username
                            ?: "User",

                    serverId = message.id
                )
            }
        }

        // One transaction for the whole page. Each row is decrypted, merged with any local copy,
        // then inserted, so observers never see a half-applied sync.
        database.withTransaction {

            entities.forEach {
                encrypted ->

                val decodedMessage =
                    decoded(encrypted)

                val stored =
                    reconcile(decodedMessage)

                dao.insertMessage(
                    stored
                )
            }
        }

        // The recording scan is best effort. Cancellation is rethrown so the coroutine still
        // stops, but any other error is swallowed after the messages are already saved.
        try {

            directHistoryForRecordingProvenance
                ?.let {

                    confirmRecordingsFromHistory(
                        api = api,
                        auth = authToken,
                        partnerId = targetId,
                        firstPage = it
                    )
                }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Recording confirmation failures do not fail the message sync.
        }
    }

    // Pages back through direct history, recording server rows that confirm
    // SOS recordings, for at most MAX_CONFIRMATION_PAGES pages.
    private suspend fun confirmRecordingsFromHistory(
        api: AuthApiService,
        auth: String,
        partnerId: String,
        firstPage: List<MessageDto>
    ) {
        // Every server id seen across the scanned pages. A local recording row is treated as
        // missing only if it appears on none of them.
        val remoteIds = HashSet<String>()
        var page = firstPage
        // Offset of the current page. The first page is taken as offset 0, so the first fetch asks
        // for offset 50, the next for 100, and so on.
        var offset = 0
        // Decremented only after a page is fetched, so the loop processes at most
        // MAX_CONFIRMATION_PAGES pages, counting the first page.
        var remainingPages = MAX_CONFIRMATION_PAGES

        while (remainingPages > 0) {
            // An empty page does not count here, because isNotEmpty() is false. It falls through
            // to the short-page return instead.
            val allPageRowsLackType =
                page.isNotEmpty() &&
                        page.all { dto ->
                            dto.type == null
                        }

            // A non-empty page where no row has a type ends the scan.
            if (allPageRowsLackType) {
                break
            }

            page.forEach { dto ->
                dto.id?.let {
                    remoteIds.add(it)
                }
                // Each row that SosAudioProvenance accepts as confirming a recording for this user
                // in a direct chat has its server id recorded.
                if (
                    SosAudioProvenance
                        .serverRowConfirms(
                            owner =
                                userId,
                            isGroup =
                                false,
                            type =
                                dto.type,
                            sosEventId =
                                dto.sosEventId,
                            receiverId =
                                dto.receiverId,
                            senderId =
                                dto.senderId
                        )
                ) {
                    SosAudioProvenance
                        .record(
                            userId,
                            dto.id
                        )
                }
            }

            // A page shorter than HISTORY_PAGE ends the scan. Example: a first page of 30 rows is
            // processed, then the method returns without another request.
            if (
                page.size < HISTORY_PAGE
            ) {
                return
            }

            // Paging only continues while some local recording-shaped row for this partner is
            // neither on a scanned page nor already confirmed.
            val missingRecordingRows =
                dao.recordingShapedServerIds(
                    partnerId
                ).filter { id ->
                    id !in remoteIds &&
                            !SosAudioProvenance
                                .isConfirmed(
                                    userId,
                                    id
                                )
                }

            if (
                missingRecordingRows
                    .isEmpty()
            ) {
                return
            }

            offset += HISTORY_PAGE
            val response =
                api.getChatHistory(
                    auth,
                    partnerId,
                    HISTORY_PAGE,
                    offset
                )

            // A failed or empty-bodied response ends the scan quietly. Rows from earlier pages
            // stay recorded.
            if (!response.isSuccessful) {
                return
            }

            page =
                response.body()
                    ?: return

            remainingPages -= 1
        }
    }

    /**
     * Finds the local row that incoming represents and merges the two, keeping local-only fields.
     * If nothing matches, incoming is returned unchanged and will be inserted as a new row.
     */
    internal suspend fun reconcile(
        incoming: MessageEntity
    ): MessageEntity {

        // Lookup order: by id, then by server id. For this user's own server-acknowledged messages
        // it then looks for a row with the same sender, target, content and timestamp. For other
        // rows with a server id it runs that match with a 5 000 ms window against legacy rows
        // only. A row without a server id gets no content match.
        val existing =
            dao.find(
                incoming.id
            )
                ?: incoming.serverId
                ?.let {

                    dao.find(
                        it
                    )
                }
                ?: if (
                    incoming.senderId ==
                    userId &&
                    incoming.serverId !=
                    null
                ) {
                    dao.findUnreconciled(
                        senderId =
                            incoming.senderId,
                        recipientId =
                            incoming.recipientId,
                        groupId =
                            incoming.groupId,
                        content =
                            incoming.content,
                        timestamp =
                            incoming.timestamp
                    )
                } else {

                    incoming.serverId?.let {

                        dao.findUnreconciled(
                            senderId =
                                incoming.senderId,
                            recipientId =
                                incoming.recipientId,
                            groupId =
                                incoming.groupId,
                            content =
                                incoming.content,
                            timestamp =
                                incoming.timestamp,
                            window =
                                5_000L,
                            legacyOnly =
                                true
                        )
                    }
                }

        if (
            existing == null
        ) {
            return incoming
        }

        // The local id is kept so the UI row stays the same. Read state only moves forward: a
        // locally read row stays "seen" whatever the server says. A placeholder name "User" never
        // overwrites a known name. Reactions, media path, deleted flag and sentAt always come from
        // the local row, and the server id from incoming when present.
        return incoming.copy(
            id =
                existing.id,
            isRead =
                existing.isRead ||
                        incoming.isRead,
            status =
                if (
                    existing.isRead
                ) {
                    "seen"
                } else {
                    incoming.status
                },
            senderUsername =
                if (
                    incoming
                        .senderUsername ==
                    "User"
                ) {
                    existing
                        .senderUsername
                } else {
                    incoming
                        .senderUsername
                },
            reactionsJson =
                existing
                    .reactionsJson,
            localMediaPath =
                existing
                    .localMediaPath,
            serverId =
                incoming
                    .serverId
                    ?: existing
                    .serverId,
            isDeleted =
                existing
                    .isDeleted,
            sentAt =
                existing
                    .sentAt
        )
    }

    /**
     * Persists one socket message event. Malformed payloads, and payloads whose conversation
     * cannot be identified, are dropped silently.
     */
    suspend fun receive(
        payload: JSONObject,
        isGroup: Boolean
    ) {

        // optString yields an empty string when the key is absent, so a missing sender is caught
        // by the blank check below.
        val sender =
            payload.optString(
                "sender_id"
            )

        val group =
            payload
                .optionalString(
                    "group_id"
                )

        // Receiver falls back from receiver_id to recipient_id, then to this user for direct
        // chats, because an incoming direct message without a receiver field is addressed here.
        val receiver =
            payload
                .optionalString(
                    "receiver_id"
                )
                ?: payload
                    .optionalString(
                        "recipient_id"
                    )
                ?: if (!isGroup) {
                    userId
                } else {
                    null
                }

        if (
            sender.isBlank() ||
            (
                    isGroup &&
                            group == null
                    )
        ) {
            return
        }

        // The conversation key is the group for group chats. For direct chats it is the partner:
        // the receiver when this user sent the message, otherwise the sender.
        val targetId =
            if (isGroup) {
                group
            } else {
                if (sender == userId) {
                    receiver
                        ?: return
                } else {
                    sender
                }
            } ?: return

        importConversation(
            targetId,
            isGroup
        )

        val serverId =
            payload
                .optionalString("id")
                ?: payload
                    .optionalString(
                        "message_id"
                    )

        val localId =
            payload.optionalString(
                "local_id"
            )

        // At least one id is required to key the row. That makes the serverId!! below unable to
        // fail.
        if (
            serverId == null &&
            localId == null
        ) {
            return
        }
        // Records SOS recording confirmation before storing, using the same check as the history
        // scan but with the event's group flag.
        if (
            SosAudioProvenance
                .serverRowConfirms(
                    owner =
                        userId,
                    isGroup =
                        isGroup,
                    type =
                        payload
                            .optionalString(
                                "type"
                            ),
                    sosEventId =
                        payload
                            .optionalString(
                                "sos_event_id"
                            ),
                    receiverId =
                        payload
                            .optionalString(
                                "receiver_id"
                            ),
                    senderId =
                        sender
                )
        ) {
            SosAudioProvenance
                .record(
                    userId,
                    serverId
                )
        }

        // The local id wins over the server id so an echo of this device's own send lands on the
        // queued row. The timestamp comes from created_at or timestamp and becomes 0 if neither
        // parses. Status defaults to "delivered".
        val incoming =
            MessageEntity(
                id =
                    localId
                        ?: (serverId!!),

                senderId =
                    sender,

                recipientId =
                    if (isGroup) {
                        null
                    } else {
                        receiver
                    },

                groupId =
                    group,

                content =
                    payload.optString(
                        "content"
                    ),

                timestamp =
                    parseTimestamp(
                        payload.opt(
                            "created_at"
                        )
                            ?: payload.opt(
                                "timestamp"
                            )
                    ),

                status =
                    payload
                        .optionalString(
                            "status"
                        )
                        ?: "delivered",

                senderUsername =
                    payload
                        .optionalString(
                            "sender_username"
                        )
                        ?: if (
                            sender ==
                            userId
                        ) {
                            "Me"
                        } else {
                            "User"
                        },

                serverId =
                    serverId
            )

        // Same decrypt, reconcile and insert sequence as syncMessages, in one transaction so a
        // concurrent write cannot slip between lookup and insert.
        database.withTransaction {

            val finalMessage =
                decoded(
                    incoming
                )

            val reconciled =
                reconcile(
                    finalMessage
                )

            dao.insertMessage(
                reconciled
            )
        }

        // Traced with the incoming id, which can differ from the stored id if reconcile() mapped
        // the message onto an older row.
        ChatSendTrace
            .android(
                incoming.id
            )
            .event(
                "socket.receive.persisted",
                "kind=${if (isGroup) "group" else "direct"} status=${incoming.status}"
            )
    }

    /**
     * Returns at once with the launched Job. The message is first stored as a queued row and only
     * then flushed, so a send with no connection survives as queued for a later flushQueued.
     */
    fun send(
        content: String,
        targetId: String,
        isGroup: Boolean,
        socket: Socket
    ): Job {
        return writeScope.launch {

            // If no session exists or it belongs to another user, nothing is stored and nothing is
            // sent.
            SessionManager
                .getSession(
                    appContext
                )
                ?.takeIf {

                    it.userId ==
                            userId
                }
                ?: return@launch

            val entity =
                MessageEntity(
                    id = UUID.randomUUID().toString(),
                    senderId =
                        userId,
                    recipientId =
                        if (
                            isGroup
                        ) {
                            null
                        } else {
                            targetId
                        },
                    groupId =
                        if (
                            isGroup
                        ) {
                            targetId
                        } else {
                            null
                        },
                    content =
                        content,
                    timestamp =
                        System.currentTimeMillis(),
                    status =
                        "queued"
                )

            dao.insertMessage(
                entity
            )

            flushQueued(
                socket
            )
        }
    }

    /**
     * Serialises flushes so two concurrent flushQueued calls cannot emit the same queued row
     * twice.
     */
    internal val sendLock =
        Mutex()

    /**
     * Emits every queued message for this user while holding sendLock.
     */
    suspend fun flushQueued(
        socket: Socket
    ) {
        sendLock.withLock {
            flushQueuedLocked(
                socket
            )
        }
    }

    /**
     * Caller must hold sendLock. Rows are processed in the order the DAO returns them. A
     * connection or session problem stops the whole flush and leaves the remaining rows queued.
     * Encryption or emit errors skip only that row.
     */
    internal suspend fun flushQueuedLocked(
        socket: Socket
    ) {

        posting@ for (entity in
        dao.queuedMessages(
            userId
        )) {

            val trace =
                ChatSendTrace
                    .android(
                        entity.id
                    )

            trace.event(
                "send.start",
                "socketConnected=${socket.connected()}"
            )

            if (
                !socket.connected()
            ) {

                trace.event(
                    "send.deferred",
                    "reason=SOCKET_DISCONNECTED"
                )

                return
            }

            // Re-read the session for every message so queued messages only
            // go out on the socket of this user's current session.
            val session =
                SessionManager
                    .getSession(appContext)
                    ?.takeIf {

                        it.userId ==
                                userId
                    }

            if (session == null) {
                trace.event(
                    "send.deferred",
                    "reason=SESSION_MISSING_OR_CHANGED"
                )
                return
            }

            // Referential comparison: the socket must be the exact instance SocketManager holds
            // for this user and token, not just any connected socket.
            if (
                SocketManager
                    .connectedSocketForSession(
                        userId = userId,
                        token = session.token
                    ) !== socket
            ) {

                trace.event(
                    "send.deferred",
                    "reason=SOCKET_SESSION_MISMATCH"
                )

                return
            }

            // Encryption may suspend for a key lookup, so the session and socket are checked again
            // afterwards before anything is emitted.
            val contentForSocket =
                try {

                    encryption.encrypt(
                        entity
                    )

                } catch (e: Exception) {

                    if (e is CancellationException) {
                        throw e
                    }

                    // The row stays queued; go on with the next message.
                    trace.failure(
                        "send.pre_emit",
                        e
                    )

                    trace.event(
                        "send.deferred",
                        "reason=ENCRYPTION_OR_KEY_LOOKUP_FAILED status=queued"
                    )

                    continue
                }

            val freshSession =
                SessionManager
                    .getSession(appContext)

            // Any session change during encryption aborts the flush, including a new token for the
            // same user. The row stays queued.
            if (
                freshSession !=
                session ||
                SocketManager
                    .connectedSocketForSession(
                        userId = userId,
                        token =
                            session.token
                    ) !== socket
            ) {

                trace.event(
                    "send.deferred",
                    "reason=SESSION_CHANGED_DURING_ENCRYPTION"
                )

                return
            }

            try {

                val payload =
                    ChatSocketPayload
                        .from(
                            message =
                                entity,

                            encryptedContent =
                                contentForSocket
                        )

                val json =
                    JSONObject(
                        payload.toJson()
                    )

                val event =
                    if (
                        entity.groupId !=
                        null
                    ) {
                        "group_message:send"
                    } else {
                        "message:send"
                    }

                trace.event(
                    "payload.ready",
                    "event=$event fields=local_id:string,content:string,created_at:number,${
                        if (
                            entity.groupId ==
                            null
                        ) {
                            "recipient_id"
                        } else {
                            "group_id"
                        }
                    }:string envelope=cipherText,encryptedAesKey,iv,encryptedAesKeys,version"
                )

                trace.event(
                    "socket.emit.start",
                    "event=$event"
                )

                socket.emit(
                    event,
                    json
                )

                trace.event(
                    "socket.emit.returned",
                    "serverPersistenceConfirmed=false"
                )

                val now =
                    System.currentTimeMillis()

                // Marks the row sent as soon as emit returns. This records only that the emit ran,
                // not that the server persisted it; handleSendFeedback updates the row afterwards.
                dao.markSent(
                    entity.id,
                    now
                )

                // Reads the status back for the trace. Any value outside the known set is reported
                // as "unknown".
                val termination =
                    dao
                        .find(entity.id)
                        ?.status
                        ?.takeIf {

                            it in setOf(
                                "queued",
                                "sent",
                                "failed",
                                "delivered",
                                "seen"
                            )
                        } ?: "unknown"

                trace.event(
                    "local.status",
                    "status=$termination meaning=local_state_not_delivery_receipt"
                )
            } catch (e: Exception) {

                if (
                    e is CancellationException
                ) {
                    throw e
                }

                trace.failure(
                    "send.emit_or_status",
                    e
                )

                // A failure after emit leaves whatever state markSent reached, and the loop moves
                // on to the next queued row.
                continue@posting
            }
        }
    }

    /**
     * Applies a server acknowledgement or error to this user's own row with that local id. Unknown
     * ids and rows sent by others are ignored.
     */
    internal suspend fun handleSendFeedback(
        localId: String,
        feedback:
        ChatSendFeedback?,
        errorEvent: Boolean =
            false
    ) {
        val trace =
            ChatSendTrace
                .android(
                    localId
                )

        trace.event(
            "socket.feedback",
            "errorEvent=$errorEvent rejected=${feedback?.rejected} fields=${feedback?.fieldNames.orEmpty()}"
        )
        database.withTransaction {
            val entity =
                dao.find(
                    localId
                ) ?: return@withTransaction

            if (
                entity.senderId !=
                userId
            ) {
                return@withTransaction
            }

            // An error event or a rejected acknowledgement marks the send failed and stops there.
            if (
                errorEvent ||
                (
                        feedback != null &&
                                feedback.rejected
                        )
            ) {
                dao.markSendFailed(entity.id, userId)
                return@withTransaction
            }

            // Without feedback and without an error there is nothing to apply.
            feedback ?: return@withTransaction

            // A later `sent` acknowledgement never moves a delivered
            // message back to sent.
            val seen =
                entity.isRead

            // Status precedence: a read row stays "seen". A "sent" acknowledgement never
            // downgrades "delivered". Otherwise the feedback status wins. If feedback has no
            // status, queued or failed rows become "sent" and others keep their status. Example: a
            // queued row with feedback.status null becomes "sent".
            val status =
                when {
                    seen -> {
                        "seen"
                    }
                    feedback.status ==
                            "sent" &&
                            entity.status ==
                            "delivered" -> {
                        entity.status
                    }
                    else -> {
                        feedback.status
                            ?: if (
                                entity.status in
                                setOf(
                                    "queued",
                                    "failed"
                                )
                            ) {
                                "sent"
                            } else {
                                entity.status
                            }
                    }
                }

            // Rewrites the row with isRead tied to the final status and the server id from
            // feedback when present.
            dao.insertMessage(
                entity.copy(
                    isRead =
                        status ==
                                "seen",
                    status =
                        status,
                    serverId =
                        feedback.serverId
                            ?: entity.serverId
                )
            )
        }
    }

    /**
     * Stores a UI message on writeScope. Decryption runs before the transaction, and the write
     * inside it goes through persistSavedEntity.
     */
    fun save(
        message: Message,
        targetId: String,
        isGroup: Boolean
    ): Job {
        return writeScope.launch {
            val entity =
                decoded(
                    message.toEntity(
                        userId,
                        targetId,
                        isGroup
                    )
                )
            database.withTransaction {
                persistSavedEntity(this@ChatRepository, entity)
            }
        }
    }

    /**
     * Reactions are stored as a JSON object string, the same form that toMessage() reads back.
     */
    fun updateReactions(
        id: String,
        reactions: Map<String, String>
    ): Job {
        return writeScope.launch {
            dao.updateReactions(
                id,
                JSONObject(reactions)
                    .toString()
            )
        }
    }

    fun updateMedia(
        id: String,
        path: String
    ): Job {
        return writeScope.launch {
            dao.updateMedia(
                id,
                path
            )
        }
    }

    fun delete(
        id: String
    ): Job {
        return writeScope.launch {
            dao.delete(
                id
            )
        }
    }

    /**
     * Applies a delivery or read status. "read" is treated as "seen", and any value other than
     * sent, delivered or seen is ignored.
     */
    suspend fun updateStatus(
        recipient: String,
        rawStatus: String,
        messageId: String? = null
    ) {

        val status =
            when (rawStatus) {
                "read" ->
                    "seen"
                else -> rawStatus
            }

        if (
            status !in
            setOf(
                "sent",
                "delivered",
                "seen"
            )
        ) {
            return
        }

        // A seen status requires a message id.
        if (
            status == "seen" &&
            messageId.isNullOrBlank()
        ) {
            return
        }

        // Single-message path: only this user's own unread row changes. If recipient is given it
        // must match the row's recipient, and "sent" never overwrites "delivered". Once a row is
        // read, later statuses are ignored.
        if (
            !messageId.isNullOrBlank()
        ) {
            database.withTransaction {
                val entity =
                    dao.find(
                        messageId
                    ) ?: return@withTransaction

                if (
                    entity.senderId !=
                    userId ||
                    entity.isRead ||
                    (
                            recipient.isNotBlank() &&
                                    recipient !=
                                    entity.recipientId
                            ) ||
                    (
                            entity.status ==
                                    "delivered" &&
                                    status ==
                                    "sent"
                            )
                ) {
                    return@withTransaction
                }

                dao.insertMessage(
                    entity.copy(
                        isRead =
                            status ==
                                    "seen",
                        status = status
                    )
                )
            }
            return
        }

        // Bulk path, without a message id, for "sent" or "delivered" only, since seen returned
        // earlier. It updates this user's messages to that recipient; a blank recipient does
        // nothing.
        if (
            recipient.isNotBlank()
        ) {
            dao.updateStatus(
                myId = userId,
                recipientId = recipient,
                status = status,
                isRead = status == "seen"
            )
        }
    }

    /**
     * Declared last but created during construction, before any method can launch on it. The
     * SupervisorJob keeps one failed write from cancelling later ones.
     */
    private val writeScope =
        CoroutineScope(
            SupervisorJob() +
                    Dispatchers.IO
        )
}

/**
 * Writes a saved entity through SaveIncomingBlock. save() calls it inside a database transaction.
 */
internal suspend fun persistSavedEntity(
    repository: ChatRepository,
    entity: MessageEntity
) {
    SaveIncomingBlock(repository, entity).save()
}

/**
 * Returns null for a missing or blank value and for the literal text "null", which optString
 * yields for a JSON null.
 */
fun JSONObject.optionalString(key: String): String? =
    optString(key).takeIf { it.isNotBlank() && it != "null" }

/**
 * Accepts epoch milliseconds as a number or numeric string, or an ISO-8601 instant string.
 * Anything else becomes 0. Example: "12345" gives 12345L and "abc" gives 0L.
 */
fun parseTimestamp(value: Any?): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
    else -> 0L
}

/**
 * A blank local id gets a fresh UUID. For direct chats the recipient is the target when this user
 * sent the message, otherwise this user. isRead follows a "seen" status.
 */
fun Message.toEntity(myUserId: String, targetId: String, isGroup: Boolean) = MessageEntity(
    id = localId.ifBlank { UUID.randomUUID().toString() },
    senderId = senderId,
    recipientId = if (isGroup) null else if (senderId == myUserId) targetId else myUserId,
    groupId = if (isGroup) targetId else null,
    content = content,
    timestamp = timestamp,
    isRead = status == "seen",
    status = status,
    senderUsername = senderUsername,
    reactionsJson = JSONObject(reactions).toString(),
    localMediaPath = localMediaPath
)

/**
 * The placeholder name "User" is replaced with partnerName. If the reactions JSON fails to parse,
 * or any value is not a string, the whole map becomes empty.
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
