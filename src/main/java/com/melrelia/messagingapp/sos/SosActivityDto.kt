/*
 * Data class for one SOS activity entry: kind, optional actor, timestamp.
 */
package com.melrelia.messagingapp.sos

data class SosActivityDto(
    val kind: String,
    val actor: String? = null,
    val at: Long,
)
