package com.melrelia.messagingapp.tamper

import android.app.Activity
import android.content.Context
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/** Tracks whether the tamper overlay is requested and the approval job tied to it. */
object TamperOverlay {
    // In-process flag telling observers whether the overlay should be shown.
    val requested = MutableStateFlow(false)

    // Approval is anchored to the generation it observed, so after a dismiss an older
    // ticket can neither register a job nor commit a grant.
    private var approval: Job? = null
    private var generation = 0L

    @Synchronized
    fun ticket(): Long = generation

    @Synchronized
    fun track(ticket: Long, job: Job) {
        // A stale ticket or a cleared request cancels the job, so nothing runs unowned.
        if (ticket == generation && requested.value) approval = job else job.cancel()
    }

    @Synchronized
    internal fun commit(ticket: Long, grant: () -> Boolean): Boolean =
        ticket == generation && requested.value && grant()

    /** Checks a guardian PIN; null when it was accepted and the pass granted for [ticket]. */
    suspend fun checkPin(
        context: Context,
        session: SessionManager.Session,
        policy: ProtectionPolicy,
        pin: String,
        ticket: Long,
    ): String? = PinApproval.verify(context, session, policy, pin, ticket)

    @Synchronized
    fun show(context: Context) {
        // Only a live activity may request the overlay, and only while protection is enabled.
        val activity = context as? Activity ?: return
        if (!activity.isFinishing && TamperProtection.isEnabled(context)) requested.value = true
    }

    @Synchronized
    fun dismiss(context: Context) {
        // Incrementing first invalidates every ticket already handed out before anything else
        // changes.
        generation++
        requested.value = false
        approval?.cancel()
        approval = null
    }
}
