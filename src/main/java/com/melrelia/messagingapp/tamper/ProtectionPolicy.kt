/*
 * An owner's protection policy, kept as JSON; install rejects any version lower than the stored
 * one.
 */
package com.melrelia.messagingapp.tamper

data class ProtectionPolicy(
    val version: Long = 0,
    val enabled: Boolean = false,
    val requested_enabled: Boolean = false,
    val issued_by: String? = null,
    val updated_at: Long = 0,
    val inactive_reason: String? = null
)
