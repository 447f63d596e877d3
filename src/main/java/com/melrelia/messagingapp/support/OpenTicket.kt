/*
 * Click handler that passes the captured ticket's id to onTicket.
 */
package com.melrelia.messagingapp.support

internal class OpenTicket(private val onTicket: (String) -> Unit, private val t: SupportTicketDto) : () -> Unit {
    override fun invoke() = onTicket(t.id)
}
