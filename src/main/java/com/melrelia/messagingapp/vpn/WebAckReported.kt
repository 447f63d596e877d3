/*
 * Holds the client state that WebAckBody carries in its reported field.
 */
package com.melrelia.messagingapp.vpn

import androidx.annotation.Keep

/**
 * Rejected rules default to zero, lockdown to false, and psl_version to a fixed string.
 */
@Keep
data class WebAckReported(
    val rule_version: Long,
    val web_rules_version: Long,
    val vpn_running: Boolean,
    val vpn_permission: Boolean,
    val dns_verified: Boolean,
    val web_protection: String,
    val rejected_rules: Int = 0,
    val psl_version: String = "psl@1.15.0",
    val lockdown: Boolean = false,
)
