package com.melrelia.messagingapp.api

/**
 * One tamper event; id is the local event id, detected_at is epoch milliseconds.
 */
data class TamperReportRequest(
    val id: String,
    val issue: String,
    val active: Boolean,
    val detected_at: Long,
)
