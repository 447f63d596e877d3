/*
 * Carries a usage report for one reference date, with covered days, last sync time, and device,
 * app and category usage.
 */
package com.melrelia.messagingapp.api

data class UsageReportResponse(
    val reference_date: String,
    val days: List<String> = emptyList(),
    val last_sync_at: Long? = null,
    val device: DeviceUsageReportDto = DeviceUsageReportDto(),
    val apps: List<AppUsageReportDto> = emptyList(),
    val categories: List<CategoryUsageDto> = emptyList()
)
