/*
 * Pairs a RoutineTargetDto with a title and subtitle for display.
 */
package com.melrelia.messagingapp.components

import com.melrelia.messagingapp.routines.RoutineTargetDto

data class RoutineTargetOption(
    val target: RoutineTargetDto,
    val title: String,
    val subtitle: String,
)
