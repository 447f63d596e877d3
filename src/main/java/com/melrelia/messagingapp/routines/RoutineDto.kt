package com.melrelia.messagingapp.routines

/**
 * Wire type for a routine. Snake_case property names let Gson map the JSON
 * without renaming.
 */

data class RoutineDto(
    val id: String,
    val name: String,
    val enabled: Boolean = true,
    val days: List<Int>,
    val template: String? = null,
    val actions: List<RoutineActionDto> = emptyList()
)
