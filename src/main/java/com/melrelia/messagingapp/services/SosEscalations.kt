/*
 * Groups a sender's repeated triggers under one escalation id.
 */
package com.melrelia.messagingapp.services

object SosEscalations {
    const val WINDOW_MS = 30_000L
    private val recent = mutableMapOf<String, Pair<Long, String>>()

    // Reuses one escalation id per sender within WINDOW_MS
    @Synchronized
    fun idFor(senderId: String, now: Long = System.currentTimeMillis()): String {
        // Expiry counts from when the id was created, not from its last reuse, so a call 31000 ms
        // after the first gets a new id.
        recent.entries.removeAll { now - it.value.first > WINDOW_MS }
        recent[senderId]?.let { return it.second }
        return "escalate-$senderId-$now".also { recent[senderId] = now to it }
    }
}
