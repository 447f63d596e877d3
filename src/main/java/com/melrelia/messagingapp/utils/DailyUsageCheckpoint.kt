package com.melrelia.messagingapp.utils

/**
 * Same-day usage only grows: each package keeps the larger of the held and the fresh total, so a
 * recount that starts over (for example after the service restarts) never lowers it.
 */
internal fun mergeDailyUsage(previous: Map<String, Long>, usage: Map<String, Long>): Map<String, Long> =
    (previous.keys + usage.keys).associateWith { maxOf(previous[it] ?: 0L, usage[it] ?: 0L) }

/**
 * True when the usage about to be held differs from the last stored copy in a way a daily limit
 * can see: a new day, or another whole minute used by any limited group of packages.
 */
internal fun usageCheckpointNeeded(
    persistedDate: String?,
    persisted: Map<String, Long>,
    date: String,
    merged: Map<String, Long>,
    groups: List<Set<String>>,
): Boolean {
    if (groups.isEmpty()) return false
    if (persistedDate != date) return true
    return groups.any { group ->
        group.sumOf { persisted[it] ?: 0L } / 60_000L != group.sumOf { merged[it] ?: 0L } / 60_000L
    }
}
