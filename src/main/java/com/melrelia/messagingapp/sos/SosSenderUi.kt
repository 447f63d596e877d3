package com.melrelia.messagingapp.sos

/** What the sender's SOS screen shows, derived from [SosSenderState] by [sosSenderUi]. */
internal data class SosSenderUi(
    val phase: SosSenderPhase,
    val headline: String,
    val detail: String,
    val started: String?,
    val guardians: List<SosGuardianRow>,
    val location: SosLocationSummary,
    val canCancel: Boolean,
    val busy: Boolean,
    val error: String?,
    val closed: Boolean,
)
