package com.melrelia.messagingapp.screens

/**
 * Progress of the child's own send, before the server knows of the request.
 */
sealed interface LocalSend {
    data object Idle : LocalSend
    data object Sending : LocalSend
    data class Failed(val message: String) : LocalSend
}
