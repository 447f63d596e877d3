/*
 * Carries one app's usage summary: block flags, an optional daily limit and remaining minutes, and
 * minute totals for today, yesterday, the week and each day.
 */
package com.melrelia.messagingapp.api

data class AppUsageReportDto(
    val package_name: String,
    val app_name: String? = null,
    val category: String? = null,
    val category_blocked: Boolean = false,
    val is_blocked: Boolean = false,
    val daily_limit_minutes: Int? = null,
    val today_minutes: Int = 0,
    val yesterday_minutes: Int? = null,
    val week_minutes: Int = 0,
    val remaining_minutes: Int? = null,
    val by_day: Map<String, Int> = emptyMap(),
)
