/*
 * Usage report: daily limit, minute totals per key, today's minutes and remaining minutes.
 */
package com.melrelia.messagingapp.api

data class DeviceUsageReportDto(
    val daily_limit_minutes: Int? = null,
    val totals: Map<String, Int> = emptyMap(),
    val today_minutes: Int? = null,
    val remaining_minutes: Int? = null
)
