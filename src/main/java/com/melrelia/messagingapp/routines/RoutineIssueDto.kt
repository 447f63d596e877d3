/*
 * Carries a required message, optionally tied to a routine, action and field.
 */
package com.melrelia.messagingapp.routines

data class RoutineIssueDto(
    val routine_id: String? = null,
    val action_id: String? = null,
    val field: String? = null,
    val message: String
)
