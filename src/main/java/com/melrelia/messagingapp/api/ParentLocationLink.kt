/*
 * Describes one location link to another user, with a sharing flag and an expiry.
 */
package com.melrelia.messagingapp.api

/**
 * expires_at is nullable, so a link may carry no expiry at all.
 */
data class ParentLocationLink(
    val id: String,
    val username: String,
    val is_my_child: Boolean,
    val sharing_enabled: Boolean,
    val expires_at: String?,
)
