/*
 * Describes one group message as read from JSON. The sender's username and localId are optional
 * and default to null. localId is read from the JSON key local_id.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

data class GroupMessageDto(
    @SerializedName("id")                val id: String,
    @SerializedName("sender_id")         val sender_id: String,
    @SerializedName("content")           val content: String,
    @SerializedName("created_at")        val created_at: String?,
    @SerializedName("sender_username")   val sender_username: String? = null,
    @SerializedName("local_id")          val localId: String? = null
)
