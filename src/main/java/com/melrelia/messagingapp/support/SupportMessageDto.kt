package com.melrelia.messagingapp.support

/**
 * One message in a ticket's thread. sender_role is "admin" for staff; is_internal marks staff
 * notes that a customer thread never shows.
 */
data class SupportMessageDto(
    val id: String,
    val sender_role: String?,
    val message: String?,
    val is_internal: Boolean?,
    val created_at: String?,
)
