package com.melrelia.messagingapp.viewmodels

import com.melrelia.messagingapp.routines.RoutineDto
import com.melrelia.messagingapp.routines.RoutineSetDto

/**
 * UI state for editing routines. [draft] holds the edited routines;
 * [saved] holds the last saved copy so dirtiness is computable.
 */
data class RoutinesUiState(
    val childId: String? = null,
    val loading: Boolean = false,
    val saved: RoutineSetDto? = null,
    val draft: List<RoutineDto> = emptyList(),
    val timezone: String = "device",
    val selectedId: String? = null,
    val saving: Boolean = false,
    val error: String? = null,
    val issues: List<String> = emptyList(),
    val copyNotice: String? = null,
) {
    /**
     * Never dirty until a saved copy exists; a timezone change alone also counts.
     */
    val dirty: Boolean get() = saved != null &&
        (saved.routines != draft || saved.timezone != timezone)
    /**
     * Falls back to the first routine when selectedId is null or matches nothing.
     */
    val selected: RoutineDto? get() = draft.firstOrNull { it.id == selectedId } ?: draft.firstOrNull()
    val asSet: RoutineSetDto get() = RoutineSetDto(saved?.version ?: 0L, timezone, draft)
}
