/*
 * One recorded usage reading for a package on a date, stored in app_usage_logs with a flag for
 * whether it has been synced.
 */
package com.melrelia.messagingapp.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indices serve the unsynced lookup and the per-date, per-package totals.
 */
@Entity(
    tableName = "app_usage_logs",
    indices = [Index("is_synced"), Index("usage_date", "package_name")]
)
data class AppUsageLog(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "usage_minutes") val usageMinutes: Double,
    @ColumnInfo(name = "recorded_at") val recordedAt: Long,
    @ColumnInfo(name = "usage_date") val usageDate: String,
    @ColumnInfo(name = "total_usage_millis") val totalUsageMillis: Long,
    @ColumnInfo(name = "is_synced") val isSynced: Boolean = false,
)
