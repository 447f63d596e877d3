package com.melrelia.messagingapp.api

/**
 * Caption, location and battery level are nullable; snake_case names serve as JSON keys.
 */
data class CreateStoryRequest(
    val media_url: String,
    val caption: String?,
    val latitude: Double?,
    val longitude: Double?,
    val battery_level: Int?
)
