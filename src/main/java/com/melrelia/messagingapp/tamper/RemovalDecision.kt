/*
 * Carries one non-null decision string; any text is accepted, with no fixed set enforced.
 */
package com.melrelia.messagingapp.tamper

data class RemovalDecision(val decision: String)
