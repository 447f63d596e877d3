package com.melrelia.messagingapp.vpn

/** Per-day request and block counters for one domain. */
data class ActivityDelta(
    val owner: String,
    val day: String,
    val domain: String,
    val category: String?,
    val requests: Long,
    val blocked: Long,
    val lastAt: Long,
    val tzOffsetMinutes: Int
)
