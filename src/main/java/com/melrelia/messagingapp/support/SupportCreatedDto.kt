/*
 * Response to ticket creation; either part may be null if missing.
 */
package com.melrelia.messagingapp.support

data class SupportCreatedDto(
    val ticket: SupportTicketDto?,
    val message: SupportMessageDto?
)
