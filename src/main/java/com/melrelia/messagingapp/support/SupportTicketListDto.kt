/*
 * Ticket list, total and unread count; every field may be null.
 */
package com.melrelia.messagingapp.support

data class SupportTicketListDto(val tickets: List<SupportTicketDto>?, val total: Int?, val unread_count: Int?)
