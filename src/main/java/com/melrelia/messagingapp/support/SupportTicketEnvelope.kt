/*
 * Wraps one ticket that may be null, with nothing else.
 */
package com.melrelia.messagingapp.support

data class SupportTicketEnvelope(val ticket: SupportTicketDto?)
