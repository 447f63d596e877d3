package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.vpn.WebActivitySummaryDto
import com.melrelia.messagingapp.vpn.WebHealthDto
import com.melrelia.messagingapp.vpn.WebRulesDto

/**
 * State holder for the Guardian web screen: the child's web rules, health and
 * activity summary, plus loading/saving flags and the last message or error.
 */
data class GuardianWebState(
    val childId: String? = null,
    val loading: Boolean = false,
    val rules: WebRulesDto? = null,
    val health: WebHealthDto? = null,
    val recent: List<WebActivitySummaryDto> = emptyList(),
    val saving: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
)
