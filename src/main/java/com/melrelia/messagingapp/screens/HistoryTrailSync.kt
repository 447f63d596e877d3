package com.melrelia.messagingapp.screens

import kotlinx.coroutines.delay

/**
 * Pure helpers + the reload loop for the Guardian History trail's live refresh.
 */
object HistoryTrailSync {
    /** Trail reload period in milliseconds. */
    const val PERIOD_MS: Long = 300_000L

    /**
     * Which state the trail should sit in when a load for [member] starts: keep the
     * current [TrailLoad.Loaded] only when it was loaded for this same member;
     * otherwise Loading.
     */
    fun startState(current: TrailLoad, shownFor: String?, member: String): TrailLoad =
        if (current is TrailLoad.Loaded && shownFor == member) current else TrailLoad.Loading

    /**
     * Merge a fresh poll [result] into the [current] trail. A [TrailLoad.Loaded] or
     * [TrailLoad.Forbidden] result replaces state; any other result keeps an
     * already-[TrailLoad.Loaded] trail, and otherwise is surfaced as is.
     */
    fun merge(current: TrailLoad, result: TrailLoad): TrailLoad = when {
        // A Forbidden poll replaces even a loaded trail, so access loss is never hidden behind
        // stale entries.
        result is TrailLoad.Loaded || result is TrailLoad.Forbidden -> result
        // Any other result, such as Loading, leaves an already-loaded trail on screen instead of
        // blanking it.
        current is TrailLoad.Loaded -> current
        else -> result
    }

    /**
     * The reload loop: when [visible], repeatedly fetch, hand the result to [apply],
     * then wait [PERIOD_MS]. Runs until cancelled; does nothing when not visible.
     */
    suspend fun run(
        visible: Boolean,
        fetch: suspend () -> TrailLoad,
        apply: (TrailLoad) -> Unit,
        wait: suspend (Long) -> Unit = { delay(it) },
    ) {
        // A hidden trail makes no fetch at all, not even one.
        if (!visible) return
        while (true) {
            // The first fetch runs immediately; with the default wait, cancellation ends the loop
            // at the delay.
            apply(fetch())
            wait(PERIOD_MS)
        }
    }
}
