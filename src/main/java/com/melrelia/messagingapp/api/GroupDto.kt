/*
 * Describes one group as read from JSON, with a creator id and a join time that defaults to null
 * when not passed to the constructor.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

data class GroupDto(
    @SerializedName("id")                  val id: String,
    @SerializedName("name")                val name: String,
    @SerializedName("created_by")          val created_by: String,
    @SerializedName("joined_at")           val joined_at: String? = null
)
