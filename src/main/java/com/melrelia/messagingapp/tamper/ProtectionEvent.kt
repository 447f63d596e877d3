package com.melrelia.messagingapp.tamper

/** A single change in one protection component, as reported to the parent. */
data class ProtectionEvent(
    val event_id: String = "",
    val issue: String = "",
    val active: Boolean = false,
    val detected_at: Long = 0L,
    val received_at: Long? = null,
    val source: String? = null,
    val detail: String? = null,
)
