package com.melrelia.messagingapp.utils

/**
 * A trusted wall time [wall] observed at [elapsed] (elapsedRealtime) during boot [boot]. The field
 * names are the stored JSON keys.
 */
data class ClockAnchor(
    val boot: String,
    val wall: Long,
    val elapsed: Long,
    val source: String,
)
