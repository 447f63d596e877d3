/*
 * Pairs a ticket with a message list; either may be null.
 */
package com.melrelia.messagingapp.support

data class SupportTicketDetailDto(val ticket: SupportTicketDto?, val messages: List<SupportMessageDto>?)
