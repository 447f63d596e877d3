/*
 * Three states for a permission row; Unknown is PermissionHealthItem's default.
 */
package com.melrelia.messagingapp.screens

enum class PermissionHealthStatus {
    Unknown,
    Ready,
    NeedsAttention
}
