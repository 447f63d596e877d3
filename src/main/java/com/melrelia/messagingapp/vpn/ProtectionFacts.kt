package com.melrelia.messagingapp.vpn

/**
 * Snapshot of every fact the state machine can know. [selfCheckPassed] is null
 * when no check has run yet.
 */
data class ProtectionFacts(
    val rulesEnabled: Boolean,
    val consentGiven: Boolean,
    val tunnelRunning: Boolean,
    val revokedAt: Long,
    val otherVpnActive: Boolean,
    val underlyingNetwork: Boolean,
    val privateDnsStrict: Boolean,
    val selfCheckPassed: Boolean?,
    val lockdown: Boolean = false,
)
