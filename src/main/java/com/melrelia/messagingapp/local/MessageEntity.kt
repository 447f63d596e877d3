package com.melrelia.messagingapp.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The string id is the key that REPLACE inserts overwrite on. A new row defaults to status 'sent'
 * and to '{}' for reactionsJson.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey
    val id: String,

    val senderId: String,
    val recipientId: String? = null,
    val groupId: String? = null,
    val content: String,

    // The display-ordering field -- the time shown to users, in
    // milliseconds.
    val timestamp: Long,

    val isRead: Boolean = false,
    val status: String = "sent",
    val senderUsername: String = "User",
    val reactionsJson: String = "{}",
    val localMediaPath: String? = null,

    // Which server row this cache entry corresponds to. Null for sends.
    val serverId: String? = null,

    // True when this row came from a legacy pull; reconciliation then
    // still matches it by content.
    val isLegacy: Boolean = false,

    // The message was deleted; the id survives so repeated deletes are
    // idempotent.
    val isDeleted: Boolean = false,

    // The service-announced wire time, milliseconds. Null while a send
    // is not yet on the server.
    val sentAt: Long? = null,
)
