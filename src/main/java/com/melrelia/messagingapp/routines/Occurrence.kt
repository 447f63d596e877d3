/*
 * Binds one routine action to a concrete time window.
 */
package com.melrelia.messagingapp.routines

import java.time.LocalDateTime

data class Occurrence(
    val routine: RoutineDto,
    val action: RoutineActionDto,
    val start: LocalDateTime,
    val end: LocalDateTime
) {
    /**
     * Half-open range: start counts as inside, end does not.
     */
    fun contains(at: LocalDateTime): Boolean =
        !at.isBefore(start) && at.isBefore(end)
}
