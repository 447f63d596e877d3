/*
 * Returned by the preview call: the invitation type, the inviter's name and the expiry string.
 */
package com.melrelia.messagingapp.api

data class InvitationPreview(val type: String, val inviter_name: String, val expires_at: String)
