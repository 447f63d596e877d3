/*
 * Records per-app usage in app_usage_logs as rows of growth since the last snapshot, and tracks
 * which rows have been uploaded. enqueueSnapshot compares each package's new running total with
 * the largest total already stored for that date and inserts only the growth. getUnsyncedLogs then
 * supplies the rows for upload, and markUploadedLogs sets is_synced on the ids that were sent.
 */
package com.melrelia.messagingapp.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import java.util.UUID

@Dao
abstract class AppUsageDao {
    /**
     * ABORT makes an id that already exists fail the insert, but enqueueSnapshot gives each row a
     * fresh random UUID.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertLogs(logs: List<AppUsageLog>)

    @Query("SELECT * FROM app_usage_logs WHERE is_synced = 0")
    abstract suspend fun getUnsyncedLogs(): List<AppUsageLog>

    /**
     * Each row keeps the running total from its own snapshot, so the largest value per package is
     * the newest total for that date.
     */
    @Query("SELECT package_name, MAX(total_usage_millis) AS total_usage_millis FROM app_usage_logs WHERE usage_date = :date GROUP BY package_name")
    abstract suspend fun getDailyTotals(date: String): List<AppUsageTotal>

    @Query("UPDATE app_usage_logs SET is_synced = 1 WHERE id IN (:ids)")
    abstract suspend fun markLogsSynced(ids: List<String>)

    /**
     * Records the growth of each package's running total for [date] since the last snapshot. A
     * package whose total did not grow gets no row.
     */
    @Transaction
    open suspend fun enqueueSnapshot(date: String, recordedAt: Long, totals: Map<String, Long>) {
        val previous = getDailyTotals(date).associate { it.packageName to it.totalUsageMillis }
        val logs = totals.mapNotNull { (packageName, total) ->
            val grown = total - (previous[packageName] ?: 0L)
            // A total that is equal to or below the stored one, such as a counter that went back
            // down, adds no row.
            if (grown <= 0L) return@mapNotNull null
            AppUsageLog(
                id = UUID.randomUUID().toString(),
                packageName = packageName,
                usageMinutes = grown / 60_000.0,
                recordedAt = recordedAt,
                usageDate = date,
                totalUsageMillis = total,
            )
        }
        if (logs.isNotEmpty()) insertLogs(logs)
    }

    /** Marks uploaded rows in chunks, keeping each statement under SQLite's bound-argument limit. */
    @Transaction
    open suspend fun markUploadedLogs(ids: List<String>) {
        // For example, 1200 ids become three updates of 500, 500 and 200, all inside one
        // transaction; an empty list runs no update.
        ids.chunked(MAX_IDS_PER_UPDATE).forEach { markLogsSynced(it) }
    }

    private companion object {
        const val MAX_IDS_PER_UPDATE = 500
    }
}
