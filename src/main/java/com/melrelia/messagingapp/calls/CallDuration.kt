/*
 * Computes call durations and formats them as minutes and seconds.
 */
package com.melrelia.messagingapp.calls

import java.util.Locale

import kotlin.ranges.coerceAtLeast

/**
 * If connected=1000, ended=null and now=66000, the result is 65000, which formats as "01:05".
 */
fun callDurationMillis(connected: Long?, ended: Long?, now: Long): Long =
    connected?.let { ((ended ?: now) - it).coerceAtLeast(0L) } ?: 0L

fun formatCallDuration(millis: Long): String {
    val totalSeconds = millis.coerceAtLeast(0L) / 1000L
    // Minutes do not wrap, so 3700 seconds shows as "61:40".
    return String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60L, totalSeconds % 60L)
}
