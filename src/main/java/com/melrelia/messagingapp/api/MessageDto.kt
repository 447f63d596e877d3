/*
 * Gson model of a chat message from a sender id to a receiver id. SerializedName maps snake_case
 * JSON keys to the camelCase properties, and most fields other than the ids and content default to
 * null.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

data class MessageDto(
    val id: String?,
    @SerializedName("sender_id") val senderId: String,
    @SerializedName("receiver_id") val receiverId: String,
    val content: String,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("local_id") val localId: String? = null,
    val status: String? = null,
    val type: String? = null,
    @SerializedName("sos_event_id") val sosEventId: String? = null
)
