/*
 * Sums how long each tracked package was in the foreground between dayStart and now, and merges
 * newly read event batches into a time-sorted sample list. A package's session opens when its
 * first activity resumes and closes when its last one pauses, the screen turns off, the device
 * shuts down, or the window ends at now.
 */
package com.melrelia.messagingapp.utils

internal const val USAGE_EVENT_REREAD_MS = 5 * 60 * 1_000L

internal fun calculateDailyUsageMillis(
    events: Sequence<ForegroundUsageEvent>,
    trackedPackages: Set<String>,
    dayStart: Long,
    now: Long,
): Map<String, Long> {
    val totals = trackedPackages.associateWithTo(mutableMapOf()) { 0L }
    val resumedActivities = mutableMapOf<String, MutableSet<String>>()
    val openSince = mutableMapOf<String, Long>()
    // Clips the session to dayStart..now: a session from 10 minutes before dayStart to 20 minutes
    // after adds 20 minutes, and one ending before dayStart adds 0.
    fun close(packageName: String, endTimestamp: Long) {
        val start = openSince.remove(packageName) ?: return
        val intersectionStart = maxOf(start, dayStart)
        val intersectionEnd = minOf(endTimestamp, now)
        totals[packageName] = (totals[packageName] ?: 0L) +
            (intersectionEnd - intersectionStart).coerceAtLeast(0L)
        resumedActivities.remove(packageName)
    }
    events.forEach { event ->
        if (event.timestamp > now) return@forEach
        when (event.transition) {
            UsageTransition.Shutdown, UsageTransition.ScreenOff -> {
                // Keys are copied because close removes entries during the loop.
                openSince.keys.toList().forEach { close(it, event.timestamp) }
            }

            UsageTransition.Resumed -> {
                val packageName = event.packageName ?: return@forEach
                if (packageName !in trackedPackages) return@forEach
                val activities = resumedActivities.getOrPut(packageName) { mutableSetOf() }
                // Only the first resumed activity opens a session, so overlapping activities of
                // one package are not counted twice.
                if (activities.isEmpty()) openSince[packageName] = event.timestamp
                activities += event.activityKey ?: "unknown"
            }

            UsageTransition.Paused -> {
                val packageName = event.packageName ?: return@forEach
                val activities = resumedActivities[packageName] ?: return@forEach
                activities -= event.activityKey ?: "unknown"
                if (activities.isEmpty()) close(packageName, event.timestamp)
            }
        }
    }
    // Sessions still open are counted up to now.
    openSince.keys.toList().forEach { close(it, now) }
    return totals
}

internal fun mergeUsageEvents(
    samples: MutableList<ForegroundUsageEvent>,
    batch: Collection<ForegroundUsageEvent>,
    readStart: Long,
) {
    val oldestFetched = batch.minOfOrNull { it.timestamp } ?: readStart
    val rereadFrom = minOf(readStart, oldestFetched)
    // Walks back from the newest sample while timestamps reach rereadFrom, which relies on samples
    // being sorted ascending; batch events equal to one of these are dropped.
    val retained = samples.asReversed()
        .asSequence()
        .takeWhile { it.timestamp >= rereadFrom }
        .toHashSet()
    val overlapping = batch.filterNot(retained::contains).distinct()
    if (overlapping.isNotEmpty()) {
        samples += overlapping
        if (samples.size > 1) samples.sortBy { it.timestamp }
    }
}
