/*
 * Versioned routine list plus optional command data; every field has a default, so it can be built
 * with no arguments.
 */
package com.melrelia.messagingapp.routines

data class RoutineSetDto(
    val version: Long = 0L,
    val timezone: String = "device",
    val routines: List<RoutineDto> = emptyList(),
    val updated_at: Long? = null,
    val command: RoutineCommandDto? = null,
    val last_applied: RoutineCommandDto? = null,
    val operationId: String? = null,
)
