/*
 * Records a date with wall-clock and elapsed readings, plus optional zone and boot.
 */
package com.melrelia.messagingapp.utils

data class DayAnchor(
    val date: String,
    val wall: Long,
    val elapsed: Long,
    val lastElapsed: Long = elapsed,
    val zoneId: String? = null,
    val boot: String? = null,
)
