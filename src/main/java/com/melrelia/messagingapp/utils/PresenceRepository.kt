/*
 * Holds the latest presence per user id in a shared StateFlow, so collectors receive every
 * accepted change.
 */
package com.melrelia.messagingapp.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide map of user id to presence status ("online" or "offline").
 */
object PresenceRepository {
    private val _statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    val statuses: StateFlow<Map<String, String>> = _statuses.asStateFlow()

    fun updateStatus(userId: String, status: String) {
        val normalized = status.lowercase()
        // Input is case-insensitive, so "Online" is stored as "online". Blank ids and any other
        // value, such as "away", are ignored silently.
        if (userId.isBlank() || normalized !in setOf("online", "offline")) return
        // `update` applies the change atomically and replaces any earlier status for the same
        // user.
        _statuses.update { it + (userId to normalized) }
    }

    fun clear() {
        _statuses.value = emptyMap()
    }
}
