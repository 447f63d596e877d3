package com.melrelia.messagingapp.support

/**
 * Reply response: the appended message and the ticket as updated.
 */
data class SupportReplyDto(
    val message: SupportMessageDto?,
    val ticket: SupportTicketDto?,
)
