/*
 * Describes a user account: identity, optional profile fields, and flags for relation type,
 * monitoring permission, pairing, capabilities, friendship and adult family status.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: String,
    val username: String,
    val email: String,
    val role: String? = "user",
    val bio: String? = null,
    val phone_number: String? = null,
    @SerializedName("profile_picture_url") val profile_picture_url: String? = null,
    val relation_type: String? = null,
    val can_monitor: Boolean? = null,
    val paired_family: Boolean = false,
    val capabilities: List<String>? = emptyList(),
    val friend: Boolean = false,
    val adult_family: Boolean = false,
)
