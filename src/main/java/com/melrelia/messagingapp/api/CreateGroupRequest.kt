/*
 * Request body naming a new group and the ids of its members.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

data class CreateGroupRequest(
    @SerializedName("name") val name: String,
    @SerializedName("memberIds") val memberIds: List<String>
)
