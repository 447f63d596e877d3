package com.melrelia.messagingapp.support

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val shortTimeFormat = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.getDefault())

/** A server timestamp (ISO-8601) in the device's zone, e.g. "4 Mar, 14:05"; "" when unreadable. */
internal fun shortTime(iso: String?): String =
    runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(shortTimeFormat)
    }.getOrDefault("")
