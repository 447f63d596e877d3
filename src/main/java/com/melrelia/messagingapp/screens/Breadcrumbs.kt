package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.LocationHistoryDto
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure transforms, density control and formatting for the friend-map breadcrumb
 * trail (Location History feature): validation, de-duplication by timestamp,
 * splitting on time gaps, thinning and dropping anything stale.
 *
 * The CALLER supplies "now" (epoch millis): [build] for a fetched page,
 * [append] for a live point. Breadcrumbs never reads the clock itself.
 *
 * [label] is the shared timestamp formatter, called with an explicit zone and
 * locale.
 */
object Breadcrumbs {
    /** The most recent point can lead the clock by at most this (ms). */
    private const val CLOCK_SLACK_MS = 5 * 60_000L

    /** Any time gap longer than this splits the line (ms). */
    const val GAP_MS: Long = 15 * 60_000L

    /** The visible window: the last 24 hours (ms). */
    const val WINDOW_MS: Long = 24 * 60 * 60_000L

    /** Minimum movement for a point to earn its place (metres). */
    private const val MIN_METRES = 10.0

    /** ...or, stationary, at least this long since the last kept point (ms). */
    private const val MIN_INTERVAL_MS = 60_000L

    /**
     * Timestamps are expected in epoch MILLISECONDS; positive values below
     * 10^10 are taken as whole seconds and converted here.
     */
    fun millis(raw: Long): Long = if (raw in 1L..<10_000_000_000L) raw * 1000 else raw

    /**
     * Turns one GET page of the WHOLE trail into a drawable trail:
     * millisecond normalisation, validation, the [now] window, stable time
     * order, de-duplication by timestamp, gap splitting and thinning. Inputs are
     * never mutated.
     *
     * @param raw The endpoint page, timestamps possibly still in seconds.
     * @param now The activity's clock at render time, epoch milliseconds.
     * @return The finished trail, an empty one when nothing survives.
     */
    fun build(raw: List<LocationHistoryDto>, now: Long): BreadcrumbTrail {
        // The lower bound is exclusive: a point exactly 24 h old is dropped. Points up to 5 min
        // ahead of now are kept, to allow for clock skew. sortedBy is stable, so equal times keep
        // their page order.
        val sorted = raw
            .asSequence()
            .map { TrailPoint(it.latitude, it.longitude, millis(it.timestamp)) }
            // Drop invalid points and anything outside the visible window.
            .filter { valid(it) && it.time > now - WINDOW_MS && it.time <= now + CLOCK_SLACK_MS }
            .sortedBy { it.time }
            .toList()
        // Same millisecond twice: keep the LAST one.
        val clean = ArrayList<TrailPoint>(sorted.size)
        for (point in sorted) {
            // Because the sort is stable, the entry later in the page wins.
            if (clean.lastOrNull()?.time == point.time) clean[clean.lastIndex] = point
            else clean += point
        }
        val parts = mutableListOf<MutableList<TrailPoint>>()
        for (point in clean) {
            val prior = parts.lastOrNull()?.last()
            // A gap of exactly 15 min still joins the segment. For example, 10:00 then 10:15 join,
            // but 10:15:01 starts a new one.
            if (prior != null && point.time - prior.time <= GAP_MS) parts.last() += point
            else parts += mutableListOf(point)
        }
        // Each segment is thinned on its own, so both ends of every segment survive.
        val segments = parts.map { thin(it) }
        return BreadcrumbTrail(segments)
    }

    /**
     * Incremental equivalent of [build] for ONE live point: appends it to
     * the already-built [trail] instead of rebuilding everything. A point that
     * fails any of [build]'s rules returns [trail] UNCHANGED, same reference.
     *
     * @param trail The drawable trail so far ([build]'s output order).
     * @param latitude The point's latitude, degrees.
     * @param longitude The point's longitude, degrees.
     * @param time The point's timestamp, epoch milliseconds.
     * @param now The activity's clock at render time, epoch milliseconds.
     * @return The trail with the point appended, or [trail] itself when dropped.
     */
    fun append(
        trail: BreadcrumbTrail,
        latitude: Double,
        longitude: Double,
        time: Long,
        now: Long,
    ): BreadcrumbTrail {
        // Same normalisation as build. For example, 1_700_000_000 (seconds) becomes
        // 1_700_000_000_000.
        val point = TrailPoint(latitude, longitude, millis(time))
        val last = trail.points.lastOrNull()
        // A point with the same time as the tip is dropped here, so the existing tip stays.
        if (
            !valid(point) ||
            point.time > now + CLOCK_SLACK_MS ||
            point.time <= now - WINDOW_MS ||
            // Only points newer than the trail's last one are appended.
            (last != null && point.time <= last.time)
        ) return trail
        // Expires old points on every append. Segments left empty are removed entirely.
        val kept = trail.segments
            .map { segment -> segment.filter { it.time > now - WINDOW_MS } }
            .filter { it.isNotEmpty() }
        // Starts a fresh segment when nothing is left or the gap exceeds GAP_MS.
        if (kept.isEmpty() || point.time - kept.last().last().time > GAP_MS) {
            return BreadcrumbTrail(kept + listOf(listOf(point)))
        }
        val segment = kept.last()
        // The old tip was an endpoint when it was kept. Now that it becomes interior, it gets the
        // same test thin applies.
        val appended = if (segment.size >= 2 && !keeps(segment[segment.size - 2], segment.last())) {
            // The previous tip adds nothing over its neighbour: replace it.
            segment.dropLast(1) + point
        } else {
            segment + point
        }
        // Builds new lists; the input trail is never modified.
        return BreadcrumbTrail(kept.dropLast(1) + listOf(appended))
    }

    /** Whether a point has finite, in-range, non-zero coordinates and a positive time. */
    private fun valid(p: TrailPoint): Boolean = p.latitude.isFinite() && p.longitude.isFinite() &&
        abs(p.latitude) <= 90.0 && abs(p.longitude) <= 180.0 && (p.latitude != 0.0 || p.longitude != 0.0) &&
        p.time > 0L

    /** Whether [p] adds information over the last kept point [previous]. */
    private fun keeps(previous: TrailPoint, p: TrailPoint): Boolean = p.time - previous.time >= MIN_INTERVAL_MS || metres(previous, p) >= MIN_METRES

    /**
     * Keeps a point only when it adds information over the last KEPT point:
     * at least 10 m away or 60 s later. Endpoints always survive.
     *
     * @param segment The full path, ascending in time.
     * @return The thinned path.
     */
    private fun thin(segment: List<TrailPoint>): List<TrailPoint> {
        // Two or fewer points are all endpoints, so the list is returned as it came in.
        if (segment.size <= 2) return segment
        val kept = mutableListOf(segment.first())
        // Each point is compared with the last KEPT point, not the previous input, so slow drift
        // adds up. For example, 4 m steps every 10 s keep the third step: 12 m from the kept
        // point.
        for (i in 1..<segment.lastIndex) if (keeps(kept.last(), segment[i])) kept += segment[i]
        // The last point is added even when it is close to the previous kept one.
        kept += segment.last()
        return kept
    }

    /** Haversine distance between two points, metres. */
    fun metres(a: TrailPoint, b: TrailPoint): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)
        // 6,371,000 m is the mean Earth radius. Rounding can push h just past 1, which would make
        // asin NaN. For example, 0.001° of latitude is about 111 m.
        return 2 * 6_371_000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /**
     * The shared timestamp formatter: a 12-hour clock time for today,
     * "Yesterday `h:mm a`" for the day before, "EEE d MMM, h:mm a" beyond.
     * Both zone and locale are explicit.
     *
     * @param time The instant to label, epoch milliseconds.
     * @param now The activity's clock at render time, epoch milliseconds.
     * @param zone The time zone applied to the instant.
     * @param locale The locale for the format pattern.
     * @return The formatted label.
     */
    fun label(
        time: Long,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        val point = Instant.ofEpochMilli(time).atZone(zone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val clock = point.format(DateTimeFormatter.ofPattern("h:mm a", locale))
        // Dates are compared in the given zone. For example, 23:50 on the previous day gives
        // "Yesterday 11:50 PM". A point slightly ahead of now on the next date falls to the full
        // format.
        return when (point.toLocalDate()) {
            today -> clock
            today.minusDays(1) -> "Yesterday $clock"
            else -> point.format(DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", locale))
        }
    }

    /**
     * Names one gap between consecutive points: "15 min" under an hour,
     * "3 h 10 min" from there up.
     *
     * @param minutes The length of the gap, whole minutes.
     * @return The human label.
     */
    fun gapText(minutes: Long): String = if (minutes >= 60) {
        // For example, 190 gives "3 h 10 min" and 60 gives "1 h 0 min".
        val hours = minutes / 60
        "$hours h ${minutes % 60} min"
    } else {
        "$minutes min"
    }
}
