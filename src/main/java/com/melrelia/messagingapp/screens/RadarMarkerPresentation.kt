/*
 * Pairs the selected member's name with telemetry looked up by name.
 */
package com.melrelia.messagingapp.screens

internal data class RadarMarkerPresentation(
    val selectedName: String?,
    val detailsByName: Map<String, RadarMemberTelemetry>
)
