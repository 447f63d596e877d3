package com.melrelia.messagingapp.utils

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.os.UserManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Collects foreground usage events for the current local day and reports per-app and device-wide
 * totals from them.
 */
class DailyLimitUsage(private val context: Context) {
    private val manager = context.getSystemService(UsageStatsManager::class.java)!!
    private var date: String? = null
    private var cursor = 0L
    // Usage events retained across updates for the current day.
    private val samples = mutableListOf<ForegroundUsageEvent>()

    fun update(packages: Set<String>, now: Long = System.currentTimeMillis()) {
        val zone = ZoneId.systemDefault()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val start = today.atStartOfDay(zone).toInstant().toEpochMilli()
        // Start over on a new day or when the clock moved backwards.
        if (date != today.toString() || cursor > now) {
            samples.clear()
            date = today.toString()
            // Reading from yesterday's midnight lets the first query include events from before
            // today began.
            cursor = today.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        }
        val currentLimit = AppBlockManager.state.value.deviceLimitMinutes
        val hasLimit = currentLimit != null
        // With no tracked packages and no device limit there is nothing to compute; the day reset
        // above still applies.
        if (packages.isEmpty() && !hasLimit) return
        val owner = SessionManager.enforcementOwner(context)
        val appsGranted = context.getSystemService(AppOpsManager::class.java)!!.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName,
        ) == AppOpsManager.MODE_ALLOWED
        if (!appsGranted) {
            // Without usage access no events can be read; record the ledger without a fresh total.
            if (hasLimit) {
                // Nothing is recorded when there is no enforcement owner.
                owner?.let { ownerId ->
                    val day = today.toString()
                    // A null total records the day without new usage; the ledger's returned pair
                    // is still pushed.
                    val anchor = DeviceUsageLedger.anchorAndRecord(
                        context, ownerId, day, null,
                        TrustedClock.now(context), SystemClock.elapsedRealtime(), zone, TrustedClock.boot(context),
                    )
                    AppBlockManager.updateDeviceUsage(anchor.first, anchor.second)
                }
            }
            return
        }
        if (!context.getSystemService(UserManager::class.java)!!.isUserUnlocked) {
            // Usage events are not read while the user is locked.
            return
        }

        // A five-minute overlap so events at the previous query boundary are not missed.
        val queryStart = cursor - 5 * 60_000L
        // Example: with the cursor at 10:00 the query starts at 09:55, so events already held are
        // read again; queryStart lets the merge account for that overlap.
        val events = manager.queryEvents(queryStart, now)
        if (events != null) {
            // One Event object is reused by getNextEvent, so its fields are copied into a new
            // record each step.
            val event = UsageEvents.Event()
            val fresh = linkedSetOf<ForegroundUsageEvent>()
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                val transition = when (event.eventType) {
                    UsageEvents.Event.ACTIVITY_RESUMED -> UsageTransition.Resumed
                    UsageEvents.Event.ACTIVITY_PAUSED -> UsageTransition.Paused
                    // A stopped activity also ends its foreground interval.
                    UsageEvents.Event.ACTIVITY_STOPPED -> UsageTransition.Paused
                    UsageEvents.Event.SCREEN_NON_INTERACTIVE -> UsageTransition.ScreenOff
                    // Startup is treated like shutdown so an interval left open across a reboot is
                    // ended.
                    UsageEvents.Event.DEVICE_SHUTDOWN,
                    UsageEvents.Event.DEVICE_STARTUP -> UsageTransition.Shutdown
                    else -> null
                } ?: continue
                fresh += ForegroundUsageEvent(
                    event.timeStamp, event.packageName, event.className, transition,
                )
            }

            mergeUsageEvents(samples, fresh, queryStart)
            // The cursor advances only after a non-null query, so a failed read retries the same
            // span.
            cursor = now

            // Daily app usage is reported only while the trusted clock is still on the same day.
            val localDay = Instant.ofEpochMilli(TrustedClock.now(context)).atZone(zone).toLocalDate()
            if (packages.isNotEmpty() && localDay == today) {
                AppBlockManager.updateDailyUsage(today.toString(), calculateDailyUsageMillis(samples.asSequence(), packages, start, now))
            }
            // Record the device-wide foreground total for today in the ledger.
            if (hasLimit) {
                owner?.let { ownerId ->
                    val cumulative = calculateDeviceUsageMillis(samples.asSequence(), { packageName ->
                        DeviceUsageEligibility.counts(context, packageName)
                    }, start, now)
                    val anchor = DeviceUsageLedger.anchorAndRecord(
                        context, ownerId, today.toString(), cumulative,
                        TrustedClock.now(context), SystemClock.elapsedRealtime(), zone, TrustedClock.boot(context),
                    )
                    AppBlockManager.updateDeviceUsage(anchor.first, anchor.second)
                }
            }
        }
    }
}
