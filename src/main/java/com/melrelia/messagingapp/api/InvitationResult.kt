/*
 * Result of the redeem, guardian-approval and parent-confirmation calls, holding only a state
 * string.
 */
package com.melrelia.messagingapp.api

data class InvitationResult(val state: String)
