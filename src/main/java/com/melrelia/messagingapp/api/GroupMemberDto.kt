/*
 * Describes one group member: id, username and email, plus an optional join time and a role that
 * defaults to "member".
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

data class GroupMemberDto(
    @SerializedName("id")        val id: String,
    @SerializedName("username")  val username: String,
    @SerializedName("email")     val email: String,
    @SerializedName("joined_at") val joined_at: String? = null,
    val role: String = "member"
)
