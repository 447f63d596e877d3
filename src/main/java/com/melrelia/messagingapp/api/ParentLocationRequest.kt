/*
 * Describes a location request between a parent and a child, with its state and expiry times.
 */
package com.melrelia.messagingapp.api

/**
 * Only expires_at is required; parent_name defaults to null and grant_expires_at may be null.
 */
data class ParentLocationRequest(
    val id: String,
    val parent_id: String,
    val child_id: String,
    val child_name: String,
    val parent_name: String? = null,
    val state: String,
    val expires_at: String,
    val grant_expires_at: String?,
)
