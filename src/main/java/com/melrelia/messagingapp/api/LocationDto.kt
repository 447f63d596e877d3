/*
 * Gson model of a user's shared location: coordinates, update time, and optional picture, battery,
 * charging and access-expiry fields.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

/**
 * Gson writes userId and updatedAt in camelCase, but when reading it accepts either those names or
 * their snake_case alternates.
 */
data class LocationDto(
    @SerializedName(value = "userId", alternate = ["user_id"])
    val userId: String,
    val username: String,
    val latitude: Double,
    val longitude: Double,
    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: Long,
    @SerializedName("profile_picture_url") val profile_picture_url: String? = null,
    @SerializedName("battery_level") val batteryLevel: Int? = null,
    @SerializedName("is_charging") val isCharging: Boolean? = false,
    val location_access_expires_at: Long? = null,
    val location_access_ttl_ms: Long? = null,
)
