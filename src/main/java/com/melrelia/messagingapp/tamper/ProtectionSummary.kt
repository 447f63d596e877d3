package com.melrelia.messagingapp.tamper

/**
 * Coarse protection summary for a child: state, whether protection is
 * enabled, and the policy version.
 */
data class ProtectionSummary(
    val state: String = "",
    val enabled: Boolean = false,
    val version: Long = 0,
)
