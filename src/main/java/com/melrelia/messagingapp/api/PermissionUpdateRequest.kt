/*
 * Carries a relation type and whether monitoring is allowed for it.
 */
package com.melrelia.messagingapp.api

/**
 * Both fields are required, so each request must state the relation and the flag.
 */
data class PermissionUpdateRequest(
    val relation_type: String,
    val can_monitor: Boolean
)
