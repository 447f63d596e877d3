package com.melrelia.messagingapp.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    /**
     * Both directions of one chat. SQLite sorts NULL lowest, so among equal timestamps an unsent
     * row (sentAt null) comes first.
     */
    @Query("""
        SELECT * FROM messages
        WHERE (senderId = :myUserId AND recipientId = :otherUserId)
           OR (senderId = :otherUserId AND recipientId = :myUserId)
        ORDER BY timestamp ASC, sentAt ASC
    """)
    fun getDirectMessages(myUserId: String, otherUserId: String): Flow<List<MessageEntity>>

    // Preview row for a single chat: newest message, any kind. Null when
    // the local cache hasn't seen this chat yet.
    @Query("""
        SELECT * FROM messages
        WHERE (senderId = :myUserId AND recipientId = :otherUserId)
           OR (senderId = :otherUserId AND recipientId = :myUserId)
        ORDER BY timestamp DESC, sentAt DESC
        LIMIT 1
    """)
    /**
     * With DESC, rows whose sentAt is null sort after stamped rows that have the same timestamp.
     */
    fun latestDirectMessage(myUserId: String, otherUserId: String): Flow<MessageEntity?>

    /**
     * Direct messages have groupId null and never match, because = NULL is never true.
     */
    @Query("""
        SELECT * FROM messages
        WHERE groupId = :groupId
        ORDER BY timestamp ASC, sentAt ASC
    """)
    fun getGroupMessages(groupId: String): Flow<List<MessageEntity>>

    // Preview row for a single conversation on the inbox screen.
    @Query("""
        SELECT * FROM messages
        WHERE groupId = :groupId
        ORDER BY timestamp DESC, sentAt DESC
        LIMIT 1
    """)
    fun latestGroupMessage(groupId: String): Flow<MessageEntity?>

    // Every message across all chats, newest first.
    @Query("SELECT * FROM messages ORDER BY timestamp DESC, sentAt DESC")
    fun observeAll(): Flow<List<MessageEntity>>

    // What to send again: `queued` (never shipped) and `failed` both
    // retry. Oldest first so a conversation stays in the order the user
    // sent it.
    @Query("""
        SELECT * FROM messages
        WHERE senderId = :myId AND status IN ('queued', 'failed')
        ORDER BY timestamp ASC, sentAt ASC
    """)
    /**
     * Only rows whose senderId is myId are returned, so other users' failures are never resent.
     */
    suspend fun queuedMessages(myId: String): List<MessageEntity>

    // Server ids of the direct messages sent to one chat partner.
    @Query("""
        SELECT serverId FROM messages
        WHERE recipientId = :partnerId
          AND serverId IS NOT NULL
    """)
    /**
     * Matches on recipientId alone. Rows that have no serverId are skipped.
     */
    suspend fun recordingShapedServerIds(partnerId: String): List<String>

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun find(id: String): MessageEntity?

    // All messages stamped with exactly this time.
    @Query("SELECT * FROM messages WHERE timestamp = :timestamp")
    suspend fun findByTimestamp(timestamp: Long): List<MessageEntity>

    // Repair target: the same message stored under another shape, matched
    // by chat, sender and a window (milliseconds) around the announced
    // time. With legacyOnly the content has to match as well.
    @Query(
        """
        SELECT * FROM messages
        WHERE ((:groupId IS NOT NULL AND groupId = :groupId)
            OR (:groupId IS NULL AND recipientId = :recipientId))
          AND senderId = :senderId
          AND timestamp BETWEEN :timestamp - :window AND :timestamp + :window
          AND (:legacyOnly = 0 OR content = :content)
        LIMIT 1
    """
    )
    /**
     * The window is inclusive. For example, timestamp 1_000_000 with the default window covers
     * 940_000..1_060_000. A null groupId switches the match to recipientId. When there are several
     * matches, LIMIT 1 without ORDER BY returns any one of them.
     */
    suspend fun findUnreconciled(
        senderId: String,
        recipientId: String?,
        groupId: String?,
        content: String,
        timestamp: Long,
        window: Long = 60_000L,
        legacyOnly: Boolean = false,
    ): MessageEntity?

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun delete(id: String)

    // A send's terminal state: it is on the server, and the time the
    // server announced is stored as `sentAt`.
    @Query("UPDATE messages SET status = 'sent', sentAt = :sentAt WHERE id = :id")
    suspend fun markSent(id: String, sentAt: Long)

    // A send that exhausted its retries stays as 'failed' until retried,
    // never lost silently.
    @Query("UPDATE messages SET status = 'failed' WHERE id = :id AND senderId = :senderId")
    suspend fun markSendFailed(id: String, senderId: String)

    /**
     * The whole JSON string is replaced; nothing is merged.
     */
    @Query("UPDATE messages SET reactionsJson = :json WHERE id = :id")
    suspend fun updateReactions(id: String, json: String)

    // Once the media is on disk, content holds the local file path
    // instead of the server URL — replay must never refetch.
    @Query("UPDATE messages SET localMediaPath = :path, content = :path WHERE id = :id")
    suspend fun updateMedia(id: String, path: String)

    /**
     * REPLACE deletes the existing row with the same id and inserts the new one, so every column
     * is overwritten, including status, sentAt and localMediaPath.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: MessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<MessageEntity>)

    // Only ever bulk-advance MY outgoing messages (status 'sent' or 'read'),
    // and only in one chat. Locally-queued messages ('queued'/'failed')
    // haven't reached the server yet, so they are left alone.
    @Query("""
        UPDATE messages
        SET status = :status, isRead = :isRead
        WHERE senderId = :myId AND recipientId = :recipientId
          AND status IN ('sent', 'read')
    """)
    /**
     * Only direct chats match: group rows, whose recipientId is null, are never updated here.
     */
    suspend fun updateStatus(myId: String, recipientId: String, status: String, isRead: Boolean)
}
