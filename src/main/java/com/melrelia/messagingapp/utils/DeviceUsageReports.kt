package com.melrelia.messagingapp.utils

import android.content.Context
import java.time.LocalDate

/**
 * Per-owner daily usage reports. Each day keeps its highest value; days more than eight days
 * before the recorded date are dropped.
 */
object DeviceUsageReports {
    private fun prefs(context: Context, owner: String) =
        context.getSharedPreferences("famsafe_device_usage_report_$owner", Context.MODE_PRIVATE)

    @Synchronized
    fun record(context: Context, owner: String, date: String, millis: Long) {
        val prefs = prefs(context, owner)
        // Only a larger value replaces the stored one, so a day never decreases.
        if (millis > prefs.getLong(date, -1L)) prefs.edit().putLong(date, millis).apply()
        val cutoff = LocalDate.parse(date).minusDays(8).toString()
        // Keys are ISO dates, which sort as strings; keys earlier than date minus eight days are
        // removed.
        val expired = prefs.all.keys.filter { it < cutoff }
        if (expired.isNotEmpty()) prefs.edit().apply { expired.forEach { remove(it) } }.apply()
    }

    fun get(context: Context, owner: String, date: String): Long? =
        prefs(context, owner).getLong(date, -1L).takeIf { it >= 0 }
}
