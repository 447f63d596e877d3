/*
 * Describes one permission row for display, with status defaulting to Unknown.
 */
package com.melrelia.messagingapp.screens

data class PermissionHealthItem(
    val id: String,
    val title: String,
    val description: String,
    val status: PermissionHealthStatus = PermissionHealthStatus.Unknown,
    val actionLabel: String
)
