/*
 * Caches direct and group chat messages in a local SQLite database with one table for each kind,
 * converting between Message objects and rows. The save methods insert or replace a row keyed by
 * localId. The read methods select one conversation or group ordered by timestamp, rebuild Message
 * objects, and skip rows whose sender is blank. Reactions are stored as JSON object text and
 * decoded back into a map on read. The reaction and media-path updates try the direct table first
 * and fall back to the group table only when no direct row matched.
 */
package com.melrelia.messagingapp.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.melrelia.messagingapp.screens.Message
import org.json.JSONObject
import java.util.UUID

/**
 * Schema version 4; opening a file created with a lower version runs onUpgrade before any query.
 */
class LegacyChatDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "chat_cache.db", null, 4) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE messages_cache (
                localId TEXT PRIMARY KEY,
                senderId TEXT,
                recipientId TEXT,
                content TEXT,
                timestamp INTEGER,
                status TEXT,
                reactions TEXT,
                localMediaPath TEXT
            )
        """)
        db.execSQL("""
            CREATE TABLE group_messages_cache (
                localId TEXT PRIMARY KEY,
                groupId TEXT,
                senderId TEXT,
                senderUsername TEXT,
                content TEXT,
                timestamp INTEGER,
                reactions TEXT,
                localMediaPath TEXT
            )
        """)
    }

    /**
     * Upgrades from version 4 or later do nothing here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 4) {
            // If either ALTER fails, for example because the column already exists, both tables
            // are dropped and recreated. This happens even when the first ALTER succeeded, and
            // every cached message is lost.
            try {
                db.execSQL("ALTER TABLE messages_cache ADD COLUMN localMediaPath TEXT")
                db.execSQL("ALTER TABLE group_messages_cache ADD COLUMN localMediaPath TEXT")
            } catch (e: Exception) {
                db.execSQL("DROP TABLE IF EXISTS messages_cache")
                db.execSQL("DROP TABLE IF EXISTS group_messages_cache")
                onCreate(db)
            }
        }
    }

    // Helper methods for Reactions Map <-> JSON
    private fun mapToJson(map: Map<String, String>): String {
        // Serialization failure yields "{}", so saving reactions never throws from this step.
        return try { JSONObject(map).toString() } catch (e: Exception) { "{}" }
    }

    /**
     * Returns an empty map for null, blank or "{}" input without parsing.
     */
    private fun jsonToMap(json: String?): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        if (json.isNullOrBlank() || json == "{}") return map
        try {
            val obj = JSONObject(json)
            val keys = obj.keys()
            // On a parse error midway, the entries read before the error are kept and returned.
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = obj.getString(key)
            }
        } catch (e: Exception) { e.printStackTrace() }
        return map
    }
    /**
     * Returns null both when the cursor lacks the column (index -1) and when the value is SQL
     * NULL, so rows from older schemas still read.
     */
    private fun Cursor.optString(column: String): String? {
        val idx = getColumnIndex(column)
        return if (idx >= 0 && !isNull(idx)) getString(idx) else null
    }

    /**
     * Same lookup as optString, returning the given default instead of null.
     */
    private fun Cursor.optLong(column: String, default: Long = 0L): Long {
        val idx = getColumnIndex(column)
        return if (idx >= 0 && !isNull(idx)) getLong(idx) else default
    }





    // --- DIRECT MESSAGES ---
    fun saveMessage(currentUserId: String, partnerId: String, msg: Message) {
        // A blank localId gets a random UUID, which is written only to the row and not back into
        // msg. CONFLICT_REPLACE makes a second save with the same localId overwrite the whole row.
        val db = writableDatabase
        val values = ContentValues()
        val localId = if (msg.localId.isNotEmpty()) msg.localId else UUID.randomUUID().toString()
        values.put("localId", localId)
        values.put("senderId", msg.senderId)
        // The recipient is derived rather than stored on the message. With currentUserId "u1" and
        // partnerId "u2", a message from "u2" is stored with recipientId "u1", and a message from
        // "u1" with recipientId "u2".
        values.put("recipientId", if (msg.senderId == currentUserId) partnerId else currentUserId)
        values.put("content", msg.content)
        values.put("timestamp", msg.timestamp)
        values.put("status", msg.status)
        values.put("reactions", mapToJson(msg.reactions))
        values.put("localMediaPath", msg.localMediaPath)
        db.insertWithOnConflict("messages_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getMessagesBetween(currentUserId: String, partnerId: String, partnerUsername: String): List<Message> {
        val messages = mutableListOf<Message>()
        try {
            // Both send directions are matched, so the conversation comes back in one ascending
            // timeline.
            val cursor = readableDatabase.rawQuery(
                "SELECT * FROM messages_cache WHERE (senderId = ? AND recipientId = ?) OR (senderId = ? AND recipientId = ?) ORDER BY timestamp ASC",
                arrayOf(currentUserId, partnerId, partnerId, currentUserId)
            )

            cursor.use { c ->
                if (c.moveToFirst()) {
                    do {
                        // A row with a blank or missing localId gets a new random id on every
                        // read, so its id is not stable between calls.
                        val localId = c.optString("localId")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                        val senderId = c.optString("senderId") ?: ""
                        val content = c.optString("content") ?: ""
                        val timestamp = c.optLong("timestamp", 0L)
                        val status = c.optString("status")?.takeIf { it.isNotBlank() } ?: "sent"
                        val reactionsStr = c.optString("reactions")
                        val localMediaPath = c.optString("localMediaPath")

                        // Inside do-while, continue jumps to the loop condition, so moveToNext
                        // still runs and the row is skipped rather than looped on.
                        if (senderId.isBlank()) continue

                        messages.add(
                            Message(
                                senderId = senderId,
                                content = content,
                                senderUsername = when {
                                    // Display names are computed here, not stored. Own messages
                                    // become "Me", and partner messages use partnerUsername, or
                                    // "User" when that is blank.
                                    senderId == currentUserId -> "Me"
                                    partnerUsername.isNotBlank() -> partnerUsername
                                    else -> "User"
                                },
                                timestamp = timestamp,
                                localId = localId,
                                status = status,
                                reactions = jsonToMap(reactionsStr),
                                localMediaPath = localMediaPath
                            )
                        )
                    } while (c.moveToNext())
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a missing table, is only logged, and the rows collected before
            // it are returned.
            e.printStackTrace()
        }
        return messages
    }



    // --- GROUP MESSAGES ---
    fun saveGroupMessage(groupId: String, msg: Message) {
        // There is no status column here, so a message's status is not kept for groups.
        val db = writableDatabase
        val values = ContentValues()
        val localId = if (msg.localId.isNotEmpty()) msg.localId else UUID.randomUUID().toString()
        values.put("localId", localId)
        values.put("groupId", groupId)
        values.put("senderId", msg.senderId)
        values.put("senderUsername", msg.senderUsername)
        values.put("content", msg.content)
        values.put("timestamp", msg.timestamp)
        values.put("reactions", mapToJson(msg.reactions))
        values.put("localMediaPath", msg.localMediaPath)
        db.insertWithOnConflict("group_messages_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getGroupMessages(groupId: String): List<Message> {
        val messages = mutableListOf<Message>()
        try {
            val cursor = readableDatabase.rawQuery("SELECT * FROM group_messages_cache WHERE groupId = ? ORDER BY timestamp ASC", arrayOf(groupId))
            cursor.use { c ->
                if (c.moveToFirst()) {
                    do {
                        val localId = c.optString("localId")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                        val senderId = c.optString("senderId") ?: ""
                        // A blank or missing stored username falls back to "User".
                        val senderUsername = c.optString("senderUsername")?.takeIf { it.isNotBlank() } ?: "User"
                        val content = c.optString("content") ?: ""
                        val timestamp = c.optLong("timestamp", 0L)
                        val reactionsStr = c.optString("reactions")
                        val localMediaPath = c.optString("localMediaPath")

                        if (senderId.isBlank()) continue

                        // The arguments are positional, so they must follow Message's constructor
                        // parameter order. The literal "seen" is passed because this table stores
                        // no status.
                        messages.add(Message(senderId, content, senderUsername, localId, timestamp, "seen", jsonToMap(reactionsStr), localMediaPath))
                    } while (c.moveToNext())
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        return messages
    }

    /**
     * Replaces the whole reactions JSON. The group table is touched only when no direct message
     * has this localId, and nothing changes when neither table matches.
     */
    fun updateMessageReactions(localId: String, reactions: Map<String, String>) {
        val db = writableDatabase
        val values = ContentValues()
        values.put("reactions", mapToJson(reactions))
        val rowsMessage = db.update("messages_cache", values, "localId = ?", arrayOf(localId))
        if (rowsMessage == 0) {
            db.update("group_messages_cache", values, "localId = ?", arrayOf(localId))
        }
    }

    /**
     * Uses the same direct-then-group fallback as updateMessageReactions.
     */
    fun updateLocalMediaPath(localId: String, localMediaPath: String) {
        val db = writableDatabase
        val values = ContentValues()
        values.put("localMediaPath", localMediaPath)
        val rowsMessage = db.update("messages_cache", values, "localId = ?", arrayOf(localId))
        if (rowsMessage == 0) {
            db.update("group_messages_cache", values, "localId = ?", arrayOf(localId))
        }
    }

    fun getSharedMedia(currentUserId: String, partnerId: String): List<String> {
        val sharedMedia = mutableListOf<String>()
        try {
            // Selects rows with a stored local path or content starting with "[IMAGE]", newest
            // first. SQLite LIKE ignores ASCII case, but the Kotlin prefix check below does not.
            val query = """
            SELECT localMediaPath, content
            FROM messages_cache
            WHERE ((senderId = ? AND recipientId = ?) OR (senderId = ? AND recipientId = ?))
            AND (localMediaPath IS NOT NULL OR content LIKE '[IMAGE]%')
            ORDER BY timestamp DESC
        """.trimIndent()

            val cursor = readableDatabase.rawQuery(query,
                arrayOf(currentUserId, partnerId, partnerId, currentUserId))

            cursor.use { c ->
                if (c.moveToFirst()) {
                    do {
                        val localPath = c.optString("localMediaPath")
                        val content = c.optString("content") ?: ""

                        // For example, "[IMAGE]" followed by an http URL yields just that URL.
                        val finalUrl = if (content.startsWith("[IMAGE]")) {
                            content.removePrefix("[IMAGE]")
                        } else {
                            content
                        }

                        when {
                            !localPath.isNullOrBlank() -> {
                                sharedMedia.add("file://$localPath")
                            }
                            finalUrl.isNotBlank() &&
                                    (finalUrl.startsWith("file://") || finalUrl.startsWith("http")) -> {
                                sharedMedia.add(finalUrl)
                            }
                        }
                    } while (c.moveToNext())
                }
            }
        } catch (e: Exception) {
            // Failures are logged and the partial list is returned.
            e.printStackTrace()
        }
        return sharedMedia
    }

}
