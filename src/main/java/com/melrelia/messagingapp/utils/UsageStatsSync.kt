package com.melrelia.messagingapp.utils

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import android.os.UserManager
import android.util.Log
import com.melrelia.messagingapp.local.ChatDatabase
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Periodically records today's per-app foreground time into the enforcement owner's usage queue,
 * which TelemetryUploadWorker sends to the server.
 */
class UsageStatsSync(private val context: Context, private val scope: CoroutineScope) {
    private var job: Job? = null

    /** Starts the snapshot loop; a second call while it runs does nothing. */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                try {
                    snapshot()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(TAG, "Usage snapshot failed", error)
                }
                delay(SNAPSHOT_INTERVAL_MS)
            }
        }
    }

    private suspend fun snapshot() {
        val owner = SessionManager.enforcementOwner(context) ?: return
        val granted = context.getSystemService(AppOpsManager::class.java)!!.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName,
        ) == AppOpsManager.MODE_ALLOWED
        // Usage stats are unreadable without usage access or before the user unlocks.
        if (!granted || !context.getSystemService(UserManager::class.java)!!.isUserUnlocked) return
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val start = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val totals = context.getSystemService(UsageStatsManager::class.java)!!
            .queryAndAggregateUsageStats(start, now)
            .mapValues { it.value.totalTimeInForeground }
            .filterValues { it > 0L }
        if (totals.isEmpty()) return
        ChatDatabase.getDatabase(context, owner).appUsageDao().enqueueSnapshot(today.toString(), now, totals)
    }

    private companion object {
        const val TAG = "UsageStatsSync"
        const val SNAPSHOT_INTERVAL_MS = 5 * 60_000L
    }
}
