/*
 * Holds a health status snapshot in which every field is nullable and defaults to null, so an
 * instance can be built with any subset of values present.
 */
package com.melrelia.messagingapp.vpn

data class WebHealthDto(
    val state: String? = null,
    val status: String? = null,
    val since: Long? = null,
    val checked_at: Long? = null,
    val rules_version: Long? = null,
    val applied_rule_version: Long? = null,
    val always_on: Boolean? = null,
    val lockdown: Boolean? = null,
    val private_dns: String? = null,
    val private_dns_mode: String? = null,
    val stale: Boolean? = null,
    val last_heartbeat_at: Long? = null,
    val detail: String? = null,
    val details: Map<String, Any>? = null
)
