/*
 * Describes one usage sample for an app, with Gson mapping each camelCase property to a snake_case
 * JSON key.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

data class AppUsageTelemetryDto(
    val id: String,
    @SerializedName("package_name")
    val packageName: String,
    @SerializedName("usage_minutes")
    val usageMinutes: Double,
    @SerializedName("recorded_at")
    val recordedAt: Long,
    @SerializedName("usage_date")
    val usageDate: String,
)
