package com.melrelia.messagingapp.vpn

/** A child's web activity summary, one row per domain. */
data class WebActivityListDto(
    val activity: List<WebActivitySummaryDto> = emptyList(),
)
