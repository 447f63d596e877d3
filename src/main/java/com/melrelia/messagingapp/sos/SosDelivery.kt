package com.melrelia.messagingapp.sos

/** Per-recipient delivery status. */
data class SosDelivery(
    val recipient_id: String,
    val content: String?,
    val encrypted_alert: String?,
    val status: String,
)
