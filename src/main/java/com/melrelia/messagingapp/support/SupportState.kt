/*
 * Immutable support snapshot; its defaults mean no owner, no tickets, nothing loaded.
 */
package com.melrelia.messagingapp.support

data class SupportState(
    val owner: String? = null,
    val tickets: List<SupportTicketDto> = emptyList(),
    val unreadCount: Int = 0,
    val loaded: Boolean = false,
)
