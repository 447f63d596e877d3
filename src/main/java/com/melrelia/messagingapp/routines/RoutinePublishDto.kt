/*
 * Groups a routine list with a timezone and a base version number.
 */
package com.melrelia.messagingapp.routines

data class RoutinePublishDto(
    val base_version: Long,
    val timezone: String,
    val routines: List<RoutineDto>
)
