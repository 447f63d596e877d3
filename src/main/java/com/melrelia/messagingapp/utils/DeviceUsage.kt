package com.melrelia.messagingapp.utils

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.sequences.Sequence

/**
 * Sums time across every app/activity the owner could have been seeing. Activities are tracked
 * per package, so overlapping activities are counted only once.
 */
fun calculateDeviceUsageMillis(
    events: Sequence<ForegroundUsageEvent>,
    counts: (String) -> Boolean,
    dayStart: Long,
    now: Long,
): Long {
    // Maps each package to its resumed activity keys; a span stays open while any package has one.
    val active = linkedMapOf<String, MutableSet<String>>()
    var total = 0L
    var openStart: Long? = null

    fun close(end: Long) {
        val start = openStart ?: return
        // Clipped to dayStart..now: a span from five minutes before dayStart to ten minutes after
        // adds ten minutes. Negative spans add nothing.
        total += (minOf(end, now) - maxOf(start, dayStart)).coerceAtLeast(0L)
        openStart = null
    }

    for (event in events) {
        if (event.timestamp > now) continue
        when (event.transition) {
            UsageTransition.Resumed -> {
                val pkg = event.packageName ?: continue
                if (!counts(pkg)) continue
                // Only the first resume after an idle stretch starts a span; later resumes join
                // it.
                if (active.isEmpty()) openStart = event.timestamp
                // Events without an activity key share the "unknown" slot.
                active.getOrPut(pkg) { linkedSetOf() }.add(event.activityKey ?: "unknown")
            }
            UsageTransition.Paused -> {
                val pkg = event.packageName ?: continue
                // A pause for a package not currently resumed is ignored.
                val activities = active[pkg] ?: continue
                activities.remove(event.activityKey ?: "unknown")
                if (activities.isEmpty()) active.remove(pkg)
                if (active.isEmpty()) close(event.timestamp)
            }
            // screen-off / shutdown close the open span and forget all active activities
            UsageTransition.ScreenOff, UsageTransition.Shutdown -> {
                close(event.timestamp)
                active.clear()
            }
        }
    }
    // A span still open at the end runs until now.
    if (active.isNotEmpty()) close(now)
    return total
}

private fun dateOf(millis: Long, zone: ZoneId) =
    Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().toString()

/**
 * Maps a wall-clock (`wall`, `elapsed`) sample to its trusted calendar day. The stored anchor is
 * continued only while elapsed has not stepped backward and a caller-supplied boot identity agrees;
 * otherwise a fresh anchor is started from `wall` in `zone`.
 */
fun trustedDay(
    anchor: DayAnchor?,
    wall: Long,
    elapsed: Long,
    zone: ZoneId,
    boot: String? = null,
): Pair<String, DayAnchor> {
    // An elapsed value below either stored elapsed value drops the anchor and starts a fresh one.
    val canContinue = anchor != null && (boot == null || anchor.boot == boot) &&
        elapsed >= maxOf(anchor.elapsed, anchor.lastElapsed)
    return if (anchor != null && canContinue) {
        // The anchor's own zone keeps the day stable across zone changes; an unparsable id falls
        // back to zone.
        val source = runCatching { ZoneId.of(anchor.zoneId) }.getOrDefault(zone)
        val trustedWall = anchor.wall + (elapsed - anchor.elapsed)
        val day = dateOf(trustedWall, source)
        day to DayAnchor(day, anchor.wall, anchor.elapsed, elapsed, source.id, anchor.boot ?: boot)
    } else {
        val day = dateOf(wall, zone)
        day to DayAnchor(day, wall, elapsed, elapsed, zone.id, boot)
    }
}

fun trustedWall(anchorWall: Long?, anchorElapsed: Long?, wall: Long, elapsed: Long): Long {
    if (anchorWall == null || anchorElapsed == null || elapsed < anchorElapsed) return wall
    val trusted = anchorWall + (elapsed - anchorElapsed)
    // A wall time within ten minutes of the anchor-derived time is kept; fifteen minutes off
    // returns the derived time.
    return if (abs(wall - trusted) <= 10 * 60_000L) wall else trusted
}
