package com.melrelia.messagingapp.vpn

/**
 * One domain's row in the web-filter activity summary: request and block
 * totals, the last contact time and the number of days the domain was seen.
 */
data class WebActivitySummaryDto(
    val domain: String,
    val category: String? = null,
    val total_requests: Int = 0,
    val total_blocked: Int = 0,
    val last_contacted_at: Long? = null,
    val days_active: Int = 1,
)
