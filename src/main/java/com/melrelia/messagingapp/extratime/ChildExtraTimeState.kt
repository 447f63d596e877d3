package com.melrelia.messagingapp.extratime

/** Snapshot of the child's extra-time settings and requests. */
data class ChildExtraTimeState(
    val settings: ExtraTimeSettingsDto = ExtraTimeSettingsDto(),
    val requests: List<ExtraTimeRequestDto> = emptyList(),
    val loaded: Boolean = false,
    /** Owner the snapshot was fetched for. */
    val owner: String? = null
)
