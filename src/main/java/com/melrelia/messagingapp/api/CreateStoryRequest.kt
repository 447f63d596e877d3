package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

/**
 * Caption, location, battery level and display duration are nullable; the JSON keys are
 * snake_case.
 */
data class CreateStoryRequest(
    @SerializedName("media_url") val mediaUrl: String,
    val caption: String?,
    val latitude: Double?,
    val longitude: Double?,
    val battery_level: Int? = null,
    @SerializedName("display_duration") val displayDuration: Int? = null
)
