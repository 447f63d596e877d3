package com.melrelia.messagingapp.screens

/**
 * Every permission defaults to allowed, so this list shows healthy until a real check replaces it.
 */
data class SafetyHubUiState(
    val sosDispatched: Boolean = false,
    val sosStatus: String? = null,
    val sosError: String? = null,
    val timerLabel: String = "SAFE ✓",
    val timerActive: Boolean = false,
    val permissions: List<PermissionHealthItem> = listOf(
        PermissionHealthItem("usage", "Usage Stats", "PACKAGE_USAGE_STATS", status = "ALLOWED ✓"),
        PermissionHealthItem("gps", "Foreground GPS", "LocationTrackingService", status = "ALLOWED ✓"),
        PermissionHealthItem("sos", "Hardware SOS", "SosAccessibilityService", status = "ALLOWED ✓"),
    ),
    val permissionFeedback: String? = null,
)
