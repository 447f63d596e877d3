/*
 * Command record nested in WebRulesDto; only id and state lack defaults.
 */
package com.melrelia.messagingapp.vpn

data class WebRulesCommandDto(
    val id: String,
    val kind: String? = null,
    val state: String,
    val desired: WebRulesDesiredDto? = null,
    val applied_at: Long? = null,
    val failure_code: String? = null,
)
