package com.melrelia.messagingapp.utils

import android.content.Context
import com.google.gson.Gson
import java.time.LocalDate
import java.time.ZoneId

/**
 * Per-owner day ledger of device-wide usage. Each stored day only ever increases.
 */
object DeviceUsageLedger {
    private const val PREFS = "famsafe_device_usage"
    private val gson = Gson()

    /** Resolves the trusted day from the stored anchor and records that day's highest known usage;
     * returns the trusted day and its recorded value. */
    @Synchronized
    fun anchorAndRecord(
        context: Context, owner: String, wallDate: String, computedMillis: Long?,
        wall: Long, elapsed: Long, zone: ZoneId, boot: String? = null,
    ): Pair<String, Long?> {
        val prefs = context.getSharedPreferences("${PREFS}_$owner", Context.MODE_PRIVATE)
        val stored = runCatching { gson.fromJson(prefs.getString("anchor", null), DayAnchor::class.java) }.getOrNull()
        val (day, anchor) = trustedDay(stored, wall, elapsed, zone, boot)
        // -1 marks a day with no stored value.
        val persisted = prefs.getLong("max_$day", -1L).takeIf { it >= 0 }
        // The fresh value counts for the trusted day only when the wall clock gives the same day.
        val liveComputed = computedMillis?.takeIf { wallDate == day }
        // When the wall day and trusted day differ, carry forward only the growth since the previous
        // sample of the same wall/trusted day pair, capped by the elapsed time between the samples.
        val sampledValue = prefs.getLong("sample_value", -1L)
        val sampledElapsed = prefs.getLong("sample_elapsed", -1L)
        // Example: persisted 100 min, previous sample 40 min, computed 55 min, 10 min elapsed
        // since that sample: carried = 100 + min(15, 10) = 110 min.
        val carried = if (wallDate != day && persisted != null && computedMillis != null &&
            prefs.getString("sample_day", null) == wallDate &&
            prefs.getString("sample_trusted_day", null) == day &&
            sampledValue >= 0 && sampledElapsed in 0..elapsed
        ) persisted + minOf(
            (computedMillis - sampledValue).coerceAtLeast(0L),
            elapsed - sampledElapsed,
        ) else null
        // The maximum of the known values, so a stored day never decreases; null when none is
        // known.
        val value = listOfNotNull(persisted, liveComputed, carried).maxOrNull()
        // The two apply blocks are Kotlin scope functions on one editor; only the final apply()
        // writes.
        prefs.edit().putString("anchor", gson.toJson(anchor))
            .putString("sample_day", wallDate).putString("sample_trusted_day", day)
            .putLong("sample_value", computedMillis ?: -1L).putLong("sample_elapsed", elapsed).apply {
                if (value != null) putLong("max_$day", value)
            }.apply {
                // ISO dates sort as strings, so keys earlier than the trusted day minus eight days
                // are removed.
                val cutoff = "max_" + LocalDate.parse(day).minusDays(8).toString()
                prefs.all.keys.filter { it.startsWith("max_") && it < cutoff }.forEach { remove(it) }
            }.apply()
        return day to value
    }

    fun recorded(context: Context, owner: String, date: String): Long? =
        context.getSharedPreferences("${PREFS}_$owner", Context.MODE_PRIVATE)
            .getLong("max_$date", -1L).takeIf { it >= 0 }
}
