package com.melrelia.messagingapp.services

/**
 * One incoming SOS alarm on a guardian's phone. [id] is the alert id (its part before ':' is the
 * event id); [ownerId] is the account that received it; [senderId] is the family member who sent it.
 */
data class SosAlert(
    val id: String,
    val ownerId: String,
    val senderId: String?,
    val childName: String,
    val timestampMillis: Long?,
)
