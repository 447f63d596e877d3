package com.melrelia.messagingapp.vpn

/** A batch of per-day web-filter activity uploaded for sync. */
data class WebActivitySyncDto(
    val days: List<WebActivityDayDto>,
    /** Client-chosen batch id, used to recognise a re-sent batch. */
    val batch_id: String? = null,
)
