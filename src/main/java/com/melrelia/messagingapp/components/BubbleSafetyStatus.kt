/*
 * Holds a bubble's battery and location-freshness snapshot; from() cleans the raw inputs and the
 * battery getter derives a level from the kept percent.
 */
package com.melrelia.messagingapp.components

data class BubbleSafetyStatus(
    val batteryPercent: Int?,
    val charging: Boolean,
    val locationFresh: Boolean?,
) {
    companion object {
        const val CRITICAL_BATTERY_PERCENT = 10
        const val LOW_BATTERY_PERCENT = 20
        const val FRESH_LOCATION_MS = 5 * 60 * 1000L

        /**
         * Charging overrides the percent; the thresholds are inclusive, so 10 is CRITICAL, 20 is
         * LOW and 21 is NORMAL.
         */
        fun batteryLevel(percent: Int, charging: Boolean): BatteryLevel = when {
            charging -> BatteryLevel.NORMAL
            percent <= CRITICAL_BATTERY_PERCENT -> BatteryLevel.CRITICAL
            percent <= LOW_BATTERY_PERCENT -> BatteryLevel.LOW
            else -> BatteryLevel.NORMAL
        }

        /** Timestamps below 100_000_000_000 are treated as seconds. */
        fun isFresh(updatedAt: Long, now: Long = System.currentTimeMillis()): Boolean? {
            if (updatedAt <= 0L) return null
            // For example, 1_700_000_000 seconds becomes 1_700_000_000_000 ms; a time at most five
            // minutes old is fresh, and so is any future time.
            val ms = if (updatedAt < 100_000_000_000L) updatedAt * 1000L else updatedAt
            return now - ms <= FRESH_LOCATION_MS
        }

        fun from(
            batteryPercent: Int?,
            charging: Boolean?,
            updatedAt: Long?,
            now: Long = System.currentTimeMillis(),
        ): BubbleSafetyStatus = BubbleSafetyStatus(
            batteryPercent = batteryPercent?.takeIf { it in 0..100 },
            charging = charging == true,
            locationFresh = updatedAt?.let { isFresh(it, now) },
        )
    }

    val battery: BatteryLevel?
        get() = batteryPercent?.let { batteryLevel(it, charging) }
}
