package com.melrelia.messagingapp.services

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.session.Supervision
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * The enforcement lifecycle pipeline: decides whether the device needs app
 * enforcement, and if so in which tier, and starts the blocker accordingly.
 *
 *  - FOREGROUND — a supervised owned device. Started with
 *    startForegroundService(); if that start is refused, it falls back to an
 *    ordinary start and records START_REFUSED.
 *  - ORDINARY — an unsupervised owned device. The blocker runs as a plain start.
 *  - NONE — no enforcement owner. Nothing is started.
 */
object EnforcementLifecycle {

    /** Extra marking a foreground start of the blocker. */
    const val EXTRA_FOREGROUND_START = "com.melrelia.messagingapp.extra.ENFORCEMENT_FOREGROUND_START"

    enum class Mode { NONE, ORDINARY, FOREGROUND }

    /**
     * The pure decision: which [Mode] for this owner/supervision pair. No
     * owner → [Mode.NONE]; an owned device is [Mode.FOREGROUND] iff supervised.
     */
    fun decide(owner: String?, supervised: Boolean): Mode = when {
        // A missing owner gives NONE regardless of the supervised flag.
        owner == null -> Mode.NONE
        supervised -> Mode.FOREGROUND
        else -> Mode.ORDINARY
    }

    /**
     * The current mode for [context]. The device counts as supervised when the
     * owner has any supervision evidence other than tamper protection or
     * family supervision.
     */
    fun mode(context: Context): Mode {
        val owner = SessionManager.enforcementOwner(context)
        // Tamper protection or family supervision alone does not count: evidence of only
        // "tamper_protection" gives ORDINARY, while any other item gives FOREGROUND.
        val supervised = owner != null && Supervision.evidence(context, owner)
            .any { it != "tamper_protection" && it != "family_supervision" }
        return decide(owner, supervised)
    }

    /**
     * Starts enforcement for [context] in its current tier; returns whether the
     * blocker start was accepted.
     */
    fun start(context: Context, source: String): Boolean {
        val app = context.applicationContext
        val service = Intent(app, AppBlockerService::class.java)
        return when (mode(app)) {
            Mode.NONE -> false
            Mode.ORDINARY -> try {
                app.startService(service)
                true
            } catch (e: RuntimeException) {
                // Not recorded in the health record.
                Log.w("EnforcementLifecycle", "watchdog start refused ($source): ${e.javaClass.simpleName}")
                false
            }
            Mode.FOREGROUND -> try {
                ContextCompat.startForegroundService(
                    app,
                    service.putExtra(EXTRA_FOREGROUND_START, true),
                )
                true
            } catch (e: RuntimeException) {
                // Only start refusals fall back; any other RuntimeException reaches the caller,
                // and watch() swallows it.
                if (!isBackgroundStartRefusal(e)) throw e
                Log.w(
                    "EnforcementLifecycle",
                    "foreground watchdog start refused ($source): ${e.javaClass.simpleName}",
                )
                EnforcementHealth.record(app, EnforcementHealth.State.START_REFUSED, source)
                try {
                    // This uses a fresh intent without EXTRA_FOREGROUND_START, so the fallback is
                    // not marked as a foreground start.
                    app.startService(Intent(app, AppBlockerService::class.java))
                } catch (_: Throwable) {
                    // Best effort; the refusal is already recorded above.
                }
                // This returns false even when the fallback start succeeds, because the foreground
                // tier was not reached.
                false
            }
        }
    }

    /**
     * Watches the app restriction state and, when the enforced rules change
     * while the blocker is not in the foreground and the device needs the
     * foreground tier, starts it again.
     */
    fun watch(context: Context) {
        val app = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            AppBlockManager.state
                .map { listOf<Any?>(it.blockedPackages, it.appRules.keys, it.deviceRestrictions, it.routines?.version) }
                .distinctUntilChanged()
                .debounce(500)
                .drop(1) // the initial value, not a change
                .collect {
                    // A blocker already in the foreground is left alone, and the mode is re-read
                    // on each change, so a device that lost its owner or supervision gets no
                    // restart.
                    if (!AppBlockerService.inForeground && mode(app) == Mode.FOREGROUND) {
                        // A watcher-owned failure must not escape into the scope.
                        try {
                            start(app, source = "rules_changed")
                        } catch (_: Throwable) {
                            // Ignored so the watcher keeps running.
                        }
                    }
                }
        }
    }

    /**
     * True for a start refusal: ForegroundServiceStartNotAllowedException on
     * API 31+, IllegalStateException or SecurityException. Everything else
     * propagates.
     */
    internal fun isBackgroundStartRefusal(e: RuntimeException): Boolean =
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            e is ForegroundServiceStartNotAllowedException) ||
            e is IllegalStateException ||
            e is SecurityException
}
