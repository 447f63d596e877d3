/*
 * Keeps a per-key record of boot restore attempts in SharedPreferences, using the injected elapsed
 * clock for timing. decision reads that record to choose the next step. begin records a new
 * attempt, failed clears the pending request, and acknowledge or acknowledgeUserRecovery marks the
 * key complete. Every public method holds the instance lock, so a decision and the write that
 * follows it cannot interleave with another caller.
 */
package com.melrelia.messagingapp.work

import android.content.SharedPreferences

class BootRestorePolicy(
    private val prefs: SharedPreferences,
    private val elapsed: () -> Long
) {
    enum class Decision { Attempt, WaitingForAcknowledgement, Complete, Terminal }

    @Synchronized
    fun decision(key: String): Decision = when {
        prefs.getString("$key:state", null) == "complete" -> Decision.Complete
        prefs.getString("$key:state", null) == "terminal" -> Decision.Terminal
        prefs.getLong("$key:first", -1).let { it >= 0 && elapsed() - it >= MAX_DURATION_MS } ->
            Decision.Terminal
        prefs.getLong("$key:requested", -1).let { it >= 0 && elapsed() - it < ACK_TIMEOUT_MS } ->
            Decision.WaitingForAcknowledgement
        prefs.getInt("$key:attempts", 0) >= MAX_ATTEMPTS -> Decision.Terminal
        else -> Decision.Attempt
    }

    @Synchronized
    fun attempt(key: String): Int = prefs.getInt("$key:attempts", 0)

    @Synchronized
    fun attempted(key: String): Boolean = attempt(key) > 0

    @Synchronized
    fun begin(key: String): Boolean {
        if (decision(key) != Decision.Attempt) return false
        val editor = prefs.edit()
            .putInt("$key:attempts", prefs.getInt("$key:attempts", 0) + 1)
            .putLong("$key:requested", elapsed())
            .putString("$key:state", "pending")
        // The first timestamp is written only once, so the 15-minute limit runs from the first
        // attempt and not from the latest one.
        if (prefs.getLong("$key:first", -1) < 0) editor.putLong("$key:first", elapsed())
        // A failed commit throws IllegalStateException instead of returning true for an attempt
        // that was never stored.
        check(editor.commit()) { "Could not persist boot recovery attempt" }
        return true
    }

    @Synchronized
    fun cycle(key: String): Int = prefs.getInt("$key:cycle", 0)

    @Synchronized
    fun failed(key: String, terminal: Boolean = false) {
        // Clearing requested ends the acknowledgement wait, so decision can return Attempt again
        // if attempts and time remain.
        val editor = prefs.edit()
            .remove("$key:requested")
            .putString("$key:state", if (terminal) "terminal" else "pending")
        // A failure after a completed restore starts a new cycle.
        if (prefs.getString("$key:state", null) == "complete") {
            editor.putInt("$key:cycle", cycle(key) + 1)
        }
        check(editor.commit()) { "Check failed." }
    }

    /**
     * An acknowledgement counts only for the attempt number it names and while a request is still
     * pending. After failed removes requested, the same acknowledgement returns false.
     */
    fun acknowledge(key: String, expectedAttempt: Int = attempt(key)): Boolean = synchronized(this) {
        val firstElapsed = prefs.getLong("$key:first", -1)
        attempted(key) && attempt(key) == expectedAttempt &&
            prefs.getLong("$key:requested", -1) >= 0 &&
            prefs.getString("$key:state", null) != "terminal" &&
            firstElapsed >= 0 &&
            elapsed() - firstElapsed < MAX_DURATION_MS &&
            prefs.edit().putString("$key:state", "complete").remove("$key:requested").commit()
    }

    /**
     * Unlike acknowledge, this ignores the attempt count and a terminal state, so it can mark
     * complete a key that decision already reported as Terminal, provided it is still within the
     * time limit.
     */
    fun acknowledgeUserRecovery(key: String): Boolean = synchronized(this) {
        val firstElapsed = prefs.getLong("$key:first", -1)
        firstElapsed >= 0 && elapsed() - firstElapsed < MAX_DURATION_MS &&
            prefs.edit()
            .putString("$key:state", "complete")
            .remove("$key:requested")
            .commit()
    }

    companion object {
        const val MAX_ATTEMPTS = 6
        const val ACK_TIMEOUT_MS = 20_000L
        const val MAX_DURATION_MS = 15 * 60_000L
    }
}
