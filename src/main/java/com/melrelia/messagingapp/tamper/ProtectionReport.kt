/*
 * Snapshot of policy and device protection state built by ProtectionPolicyStore.observed.
 */
package com.melrelia.messagingapp.tamper

/**
 * observed leaves received_at null; restriction_state defaults to unknown.
 */
data class ProtectionReport(
    val policy_version: Long,
    val policy_enabled: Boolean,
    val admin_active: Boolean,
    val overlay_permission: Boolean,
    val usage_access: Boolean,
    val accessibility: Boolean,
    val enforcement_running: Boolean,
    val modification_granted: Boolean,
    val received_at: Long? = null,
    val supervised: Boolean = false,
    val restriction_state: String = "unknown"
)
