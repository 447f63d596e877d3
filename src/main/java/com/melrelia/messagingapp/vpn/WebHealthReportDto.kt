/*
 * Carries a health report; all fields are required except nullable detail and details, which
 * defaults to an empty map allowing null values.
 */
package com.melrelia.messagingapp.vpn

data class WebHealthReportDto(
    val state: String,
    val since: Long,
    val checked_at: Long,
    val rules_version: Long,
    val always_on: Boolean,
    val lockdown: Boolean,
    val private_dns: String,
    val detail: String?,
    val vpn_running: Boolean,
    val dns_verified: Boolean,
    val conflicting_vpn: Boolean,
    val details: Map<String, Any?> = emptyMap()
)
