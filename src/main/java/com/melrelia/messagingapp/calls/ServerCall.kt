/*
 * Holds one call's ids, media and status, and any unset field defaults to ongoing, zero seconds
 * and no participants.
 */
package com.melrelia.messagingapp.calls

data class ServerCall(
    val call_id: String,
    val caller_id: String,
    val recipient_id: String? = null,
    val group_id: String? = null,
    val media: String,
    val status: String = "ongoing",
    val duration_seconds: Int = 0,
    val callerName: String = "Family member",
    val participants: List<String> = emptyList(),
)
