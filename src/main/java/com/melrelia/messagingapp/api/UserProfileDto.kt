/*
 * Gson maps server profile JSON onto these fields by name, with snake_case properties matching the
 * keys and nullable fields for optional values.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

data class UserProfileDto(
    val id: String,
    val username: String,
    val email: String,
    val role: String,
    val bio: String?,
    val phone_number: String?,
    val is_banned: Boolean,
    val is_muted: Boolean,
    val location: LocationDetailDto?,
    @SerializedName("profile_picture_url")
    val profile_picture_url: String? = null,
    val store_location_history: Boolean?
)
