package com.melrelia.messagingapp.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide floating chat state, owned by one account at a time. FloatingBubbleService draws
 * it; screens and the service change it through update and act.
 */
object FloatingChats {
    private val current = MutableStateFlow(FloatingChatSnapshot())
    val state: StateFlow<FloatingChatSnapshot> = current.asStateFlow()

    /**
     * Applies a change for [owner] when it is the signed-in account. A state held for another
     * account is discarded first. Returns false when nothing was applied.
     */
    fun update(owner: String, signedIn: String?, change: (FloatingChatSnapshot) -> FloatingChatSnapshot): Boolean {
        if (owner.isBlank() || owner != signedIn) return false
        current.update { snapshot ->
            val base = if (snapshot.owner == owner) snapshot else FloatingChatSnapshot(owner)
            change(base).copy(owner = owner)
        }
        return true
    }

    /**
     * Changes the existing state only when it belongs to [owner]; otherwise does nothing.
     */
    fun act(owner: String?, change: (FloatingChatSnapshot) -> FloatingChatSnapshot) {
        if (owner.isNullOrBlank()) return
        current.update { snapshot ->
            if (snapshot.owner != owner) snapshot else change(snapshot).copy(owner = owner)
        }
    }

    fun clear() {
        current.value = FloatingChatSnapshot()
    }
}
