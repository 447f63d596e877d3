package com.melrelia.messagingapp.extratime

/** Acknowledgement payload for an extra-time grant. */
data class ExtraTimeAckBody(
    val stage: String,
    val failure_code: String? = null
)
