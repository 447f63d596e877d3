/*
 * Describes one support ticket; only id is required, so every other field, including counts, flags
 * and timestamp strings, may be null.
 */
package com.melrelia.messagingapp.support

data class SupportTicketDto(
    val id: String,
    val ticket_number: Long?,
    val user_id: String?,
    val subject: String?,
    val category: String?,
    val priority: String?,
    val status: String?,
    val user_unread: Boolean?,
    val created_at: String?,
    val updated_at: String?,
    val resolved_at: String?,
    val closed_at: String?,
    val message_count: Int?,
    val last_message_at: String?,
)
