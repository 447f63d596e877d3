package com.melrelia.messagingapp.utils

/** Holds at most one action that runs once the guardian has authenticated. */
class PendingGuardianApproval {
    private var action: (() -> Unit)? = null

    fun begin(action: () -> Unit): Boolean {
        if (this.action != null) return false
        this.action = action
        return true
    }

    fun authenticated() {
        // Cleared before invoking, so the action runs once and may call begin again.
        val next = action
        action = null
        next?.invoke()
    }

    fun cancel() {
        action = null
    }
}
