package com.melrelia.messagingapp.services

import android.content.Context
import android.util.Log

/**
 * The bounded enforcement-health record: the last lifecycle state reported
 * for the blocker, with its source and time.
 */
object EnforcementHealth {

    enum class State {
        /** The blocker entered its foreground tier. */
        FOREGROUND,
        /** Started as an ordinary service (unsupervised). */
        ORDINARY,
        /** Nothing to enforce. */
        NOT_REQUIRED,
        /** Promotion to the foreground tier was refused. */
        PROMOTION_REFUSED,
        /** A start was refused by the platform. */
        START_REFUSED,
        /** The blocker was stopped. */
        STOPPED,
        /** The blocker stopped unexpectedly. */
        STOPPED_UNEXPECTEDLY,
    }

    data class Record(val state: State, val source: String, val at: Long)

    private const val PREFS = "famsafe_enforcement_health"

    fun record(context: Context, state: State, source: String, at: Long = System.currentTimeMillis()) {
        // All three keys go in one edit, so a reader never sees a state paired with another
        // record's source or time.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("state", state.name)
            .putString("source", source)
            .putLong("at", at)
            .apply()
        Log.i("EnforcementHealth", "$state ($source)")
    }

    fun last(context: Context): Record? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val name = prefs.getString("state", null) ?: return null
        // A stored name that matches no State constant reads as no record (null) rather than
        // throwing.
        val state = runCatching { State.valueOf(name) }.getOrNull() ?: return null
        // A missing source reads as an empty string and a missing time as 0.
        return Record(state, prefs.getString("source", "") ?: "", prefs.getLong("at", 0L))
    }

    /**
     * True only when the blocker is truly running: its tick loop is live AND,
     * when the foreground tier is required, it actually entered foreground.
     */
    fun running(ticking: Boolean, foregroundRequired: Boolean, foreground: Boolean): Boolean =
        ticking && (!foregroundRequired || foreground)
}
