package com.melrelia.messagingapp.utils

/**
 * One usage event copied out of UsageEvents. Equal events compare equal, so an event read twice
 * across overlapping queries is kept once.
 */
data class ForegroundUsageEvent(
    val timestamp: Long,
    val packageName: String?,
    val activityKey: String?,
    val transition: UsageTransition,
)
