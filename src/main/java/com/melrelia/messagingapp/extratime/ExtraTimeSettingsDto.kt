package com.melrelia.messagingapp.extratime

/** Settings for extra-time requests, with their defaults. */
data class ExtraTimeSettingsDto(
    val durations: List<Int> = listOf(5, 10, 15, 30, 60),
    val max_minutes: Int = 60,
    val allow_custom: Boolean = true,
    val allowed_kinds: List<String> = ExtraTimeKinds.ALL,
    val cooldown_minutes: Int = 5,
    val notify: Boolean = true,
)
