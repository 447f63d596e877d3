/*
 * Per-package usage total, filled from the daily totals query's two columns.
 */
package com.melrelia.messagingapp.local

import androidx.room.ColumnInfo

data class AppUsageTotal(
    @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "total_usage_millis") val totalUsageMillis: Long,
)
