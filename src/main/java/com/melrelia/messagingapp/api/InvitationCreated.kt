/*
 * Reply to creating an invitation: its id, type, token and expiry time as a string.
 */
package com.melrelia.messagingapp.api

data class InvitationCreated(val id: String, val type: String, val token: String, val expires_at: String)
