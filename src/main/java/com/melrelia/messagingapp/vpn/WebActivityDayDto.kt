package com.melrelia.messagingapp.vpn

/**
 * One day of one domain's web-filter activity. A null [domain] carries the
 * day's contacts that were counted without a domain.
 */
data class WebActivityDayDto(
    val day: String,
    val tz_offset_minutes: Int,
    val domain: String?,
    val category: String? = null,
    val requests: Long,
    val blocked: Long = 0,
    val last_contacted_at: Long? = null,
)
