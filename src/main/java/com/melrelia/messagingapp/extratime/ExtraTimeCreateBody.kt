/*
 * Holds a new extra-time request: kind, target, minutes, optional reason, blocking reasons.
 */
package com.melrelia.messagingapp.extratime

data class ExtraTimeCreateBody(
    val client_request_id: String,
    val kind: String,
    val target: Map<String, String>,
    val minutes: Int,
    val reason: String?,
    val blocking_reasons: List<String>,
)
