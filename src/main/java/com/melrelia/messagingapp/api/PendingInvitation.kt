/*
 * Describes an invitation from an inviter, with its type, state and approval details.
 */
package com.melrelia.messagingapp.api

/**
 * Recipient id and name, parent confirmation time and guardian approver may each be null.
 */
data class PendingInvitation(
    val id: String,
    val type: String,
    val inviter_id: String,
    val recipient_id: String?,
    val inviter_name: String,
    val recipient_name: String?,
    val state: String,
    val parent_confirmed_at: String?,
    val guardian_approved_by: String?,
)
