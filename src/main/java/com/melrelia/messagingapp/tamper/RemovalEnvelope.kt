package com.melrelia.messagingapp.tamper

/** Envelope wrapping a single [RemovalRequest]. */
data class RemovalEnvelope(val request: RemovalRequest? = null)
