/*
 * Restriction rules: daily minute limit, bedtime start and end strings, guardian and user ids, and
 * a lock flag.
 */
package com.melrelia.messagingapp.api

data class DeviceRestrictionsDto(
    val daily_screen_time_minutes: Int? = null,
    val is_manually_locked: Boolean = false,
    val bedtime_start: String? = null,
    val bedtime_end: String? = null,
    val guardian_id: String? = null,
    val user_id: String? = null,
)
