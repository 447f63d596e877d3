/*
 * Today's usage, limit and remaining minutes, and whether usage was measured.
 */
package com.melrelia.messagingapp.utils

data class DeviceTimeSummary(
    val todayMinutes: Int?,
    val limitMinutes: Int?,
    val remainingMinutes: Int?,
    val measured: Boolean,
)
