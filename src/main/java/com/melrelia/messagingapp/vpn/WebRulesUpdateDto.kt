/*
 * Holds a full set of web-filtering rule settings together with a base version number.
 */
package com.melrelia.messagingapp.vpn

data class WebRulesUpdateDto(
    val base_version: Long,
    val enabled: Boolean,
    val blocked_categories: List<String>,
    val blocked_domains: List<String>,
    val allowed_domains: List<String>,
    val block_unknown: Boolean,
)
