/*
 * Holds optional per-member readings for the radar, each absent by default except a pin emoji.
 */
package com.melrelia.messagingapp.screens

data class RadarMemberTelemetry(
    val device: String? = null,
    val address: String? = null,
    val speedMph: Double? = null,
    val foregroundApp: String? = null,
    val batteryTrendDelta: Double? = null,
    val emoji: String = "📍"
)
