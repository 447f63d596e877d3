package com.melrelia.messagingapp.sos

/** The server's short status view of one SOS event. */
data class SosStatusDto(
    val id: String,
    val state: String,
    val active: Boolean,
)
