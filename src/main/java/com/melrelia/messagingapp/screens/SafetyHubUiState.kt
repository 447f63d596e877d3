/*
 * Holds the safety hub screen state: SOS progress and errors, the check-in timer display, and
 * permission health rows with feedback text.
 */
package com.melrelia.messagingapp.screens

/**
 * The defaults show all three permission rows as ready and the timer as inactive with a safe
 * label.
 */
data class SafetyHubUiState(
    val sosActive: Boolean = false,
    val sosStatus: String? = null,
    val sosError: String? = null,
    val timerLabel: String = "SAFE ✓",
    val timerActive: Boolean = false,
    val permissions: List<PermissionHealthItem> = listOf(
        PermissionHealthItem("usage", "Usage Stats", "PACKAGE_USAGE_STATS", PermissionHealthStatus.Ready, "ALLOWED ✓"),
        PermissionHealthItem("gps", "Foreground GPS", "LocationTrackingService", PermissionHealthStatus.Ready, "ALLOWED ✓"),
        PermissionHealthItem("sos", "Hardware SOS", "SosAccessibilityService", PermissionHealthStatus.Ready, "ALLOWED ✓"),
    ),
    val permissionFeedback: String? = null,
)
