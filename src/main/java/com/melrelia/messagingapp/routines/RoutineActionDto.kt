/*
 * Wire type for one routine action, its target and bounds.
 */
package com.melrelia.messagingapp.routines

data class RoutineActionDto(
    val id: String,
    val kind: String,
    val target: RoutineTargetDto,
    val start: String,
    val end: String,
    val allowance_minutes: Int? = null
)
