package com.melrelia.messagingapp.utils

/**
 * Pure edge detector for the low-battery child alert. Kept separate from Android so
 * the threshold logic is deterministic.
 */
class BatteryMonitor(
    previousLevel: Int? = null,
    alertedThisCycle: Boolean = false
) {
    /**
     * An out-of-range starting level is dropped, so the first update cannot report a crossing.
     */
    var previousLevel: Int? = previousLevel?.takeIf { it in 0..100 }
        private set
    var alertedThisCycle: Boolean = alertedThisCycle
        private set

    /**
     * Returns true only on the first non-charging update that crosses from above
     * 10% to a value at or below it in the current discharge cycle.
     */
    fun update(level: Int?, charging: Boolean): Boolean {
        // Re-armed before the level is checked, so a charging update with a null level still
        // resets the cycle.
        if (charging) alertedThisCycle = false
        val current = level ?: return false
        if (current !in 0..100) return false

        // For example, 11 then 10 fires, but 10 then 9 does not, because 10 is not above the
        // threshold.
        val crossedFromAbove = previousLevel?.let { it > 10 && current <= 10 } == true
        previousLevel = current

        if (charging || !crossedFromAbove || alertedThisCycle) return false
        alertedThisCycle = true
        return true
    }
}
