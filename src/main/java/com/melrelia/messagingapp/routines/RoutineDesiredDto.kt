/*
 * Target routine version plus three needs flags defaulting to false.
 */
package com.melrelia.messagingapp.routines

data class RoutineDesiredDto(
    val routine_version: Long,
    val needs_overlay: Boolean = false,
    val needs_usage: Boolean = false,
    val needs_foreground: Boolean = false
)
