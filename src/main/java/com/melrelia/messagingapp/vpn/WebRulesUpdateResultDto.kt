/*
 * Pairs an optional rules set with an optional command, each defaulting to null.
 */
package com.melrelia.messagingapp.vpn

data class WebRulesUpdateResultDto(
    val rules: WebRulesDto? = null,
    val command: WebRulesCommandDto? = null,
)
