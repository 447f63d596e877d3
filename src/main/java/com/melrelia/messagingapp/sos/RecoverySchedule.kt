/*
 * Waits, then refreshes SOS state unless a newer recovery generation has superseded this one or
 * the session has changed meanwhile.
 */
package com.melrelia.messagingapp.sos

import android.content.Context
import com.melrelia.messagingapp.utils.SessionManager

internal suspend fun scheduleRecovery(wait: Long, app: Context, session: SessionManager.Session, generation: Long) {
    kotlinx.coroutines.delay(wait)
    // Checking and clearing recoveryJob under the SosSender lock keeps this call from nulling a
    // newer schedule's job.
    val current = synchronized(SosSender) {
        val same = SosSender.recoveryGeneration == generation
        if (same) SosSender.recoveryJob = null
        same
    }
    if (!current) return
    if (SessionManager.getSession(app) != session) {
        SosSender.cancelRecoveryFor(session)
        return
    }
    SosSender.refresh(app, true)
}
