package com.melrelia.messagingapp.routines

import java.time.LocalDateTime

/**
 * The result of checking an access against the routine schedule.
 *
 * @param reason  why it was decided
 * @param routine name of the driving routine / rule
 * @param target  what it applies to
 * @param until   when it lifts, if known
 */
data class RoutineVerdict(
    val reason: String,
    val routine: String,
    val target: String,
    val until: LocalDateTime?
)
