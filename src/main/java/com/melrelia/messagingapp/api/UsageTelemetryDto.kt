/*
 * Pairs one app package name with its usage in minutes.
 */
package com.melrelia.messagingapp.api

data class UsageTelemetryDto(
    val package_name: String,
    val usage_minutes: Double
)
