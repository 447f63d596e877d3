/*
 * Sealed, so an exhaustive when over these pages must name each of the four cases.
 */
package com.melrelia.messagingapp.support

/** The hub's sub-pages. */
internal sealed interface SupportPage {
    data object Hub : SupportPage
    data class Faq(val faq: SupportFaqDto) : SupportPage
    /**
     * Create() with no argument carries a null category.
     */
    data class Create(val category: String? = null) : SupportPage
    data class Ticket(val id: String) : SupportPage
}
