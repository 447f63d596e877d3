/*
 * Immutable state for an extra-time request panel: offered durations, current choice, optional
 * custom entry, reason, request status and action flags.
 */
package com.melrelia.messagingapp.components

data class ExtraTimePanelState(
    val title: String,
    val durations: List<Int>,
    val selected: Int,
    val allowCustom: Boolean = false,
    val maxMinutes: Int = 60,
    val reason: String? = null,
    val status: RequestPresentation = RequestPresentation.None,
    val message: String? = null,
    val canSend: Boolean = true,
    val canCancel: Boolean = false,
)
