/*
 * Device state reported with a command acknowledgement: lock, permission and enforcement flags,
 * plus an optional routine version.
 */
package com.melrelia.messagingapp.utils

data class CommandReport(
    val lock_active: Boolean,
    val overlay_permission: Boolean,
    val usage_access: Boolean,
    val accessibility: Boolean,
    val enforcement_running: Boolean = false,
    val routine_version: Long? = null,
)
