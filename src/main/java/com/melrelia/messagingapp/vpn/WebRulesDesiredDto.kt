/*
 * Desired command target; every field is nullable, defaulting to null.
 */
package com.melrelia.messagingapp.vpn

data class WebRulesDesiredDto(
    val rule_version: Long? = null,
    val web_rules_version: Long? = null,
    val enabled: Boolean? = null,
)
