/*
 * Returns the relation type and the monitoring flag as they apply after an update.
 */
package com.melrelia.messagingapp.api

/**
 * Has the same two fields as PermissionUpdateRequest, so the result can be compared with the
 * request.
 */
data class PermissionUpdateResponse(
    val relation_type: String,
    val can_monitor: Boolean,
)
