package com.melrelia.messagingapp.vpn

/**
 * Snapshot of the web filter's protection state together with the clock,
 * session and ruleset values it was taken under.
 */
data class ProtectionStatus(
    val state: ProtectionState = ProtectionState.NOT_SET_UP,
    val since: Long = System.currentTimeMillis(),
    val checkedAt: Long = 0L,
    val lastVerifiedAt: Long = 0L,
    val alwaysOn: Boolean = false,
    val lockdown: Boolean = false,
    val privateDns: String = "unknown",
    val detail: String? = null,
    val sessionEpoch: Long = WebFilterRuntime.sessionEpoch.get(),
    val tunnelRunning: Boolean? = null,
    val rulesVersion: Long = 0L,                     // ruleset version that produced this snapshot
    // Monotonic ordering
    val seq: Long = 0L,
    val checkedElapsed: Long = 0L,
    val verifiedElapsed: Long = 0L,
)
