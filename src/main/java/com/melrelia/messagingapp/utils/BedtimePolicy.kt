package com.melrelia.messagingapp.utils

import java.time.LocalTime

/**
 * True when [now] falls inside the child's configured bedtime window. A bedtime may
 * wrap midnight (for example 19:30-07:00). Starting and ending at the same local
 * time disables the schedule; malformed or missing values are treated as disabled.
 */
fun isWithinBedtime(start: String?, end: String?, now: LocalTime): Boolean {
    val bedtimeStart = start?.let { runCatching { LocalTime.parse(it.trim()) }.getOrNull() } ?: return false
    val bedtimeEnd = end?.let { runCatching { LocalTime.parse(it.trim()) }.getOrNull() } ?: return false
    // Equal times would otherwise match either no time or every time, so the schedule is disabled.
    if (bedtimeStart == bedtimeEnd) return false

    return if (bedtimeStart < bedtimeEnd) {
        now >= bedtimeStart && now < bedtimeEnd
    } else {
        // Wrapping window 19:30-07:00: 23:00 and 06:59 are inside, and 07:00 is outside because
        // the end is exclusive.
        now >= bedtimeStart || now < bedtimeEnd
    }
}
