/*
 * Reports whether a telemetry call succeeded and an updated count.
 */
package com.melrelia.messagingapp.api

data class UsageTelemetryResponse(
    val success: Boolean,
    val updated: Int
)
