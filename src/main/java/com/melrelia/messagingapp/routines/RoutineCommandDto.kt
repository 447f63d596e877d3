/*
 * Wire type for a routine command, its state and optional desired outcome.
 */
package com.melrelia.messagingapp.routines

data class RoutineCommandDto(
    val id: String,
    val kind: String? = null,
    val state: String,
    val desired: RoutineDesiredDto? = null,
    val applied_at: Long? = null,
    val failure_code: String? = null,
    val created_at: Long? = null
)
