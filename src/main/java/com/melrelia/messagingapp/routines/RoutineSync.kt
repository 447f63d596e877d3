/*
 * Fetches the user's routine set from the server, applies it to app blocking, reconciles the
 * device lock on the main thread, and may acknowledge a pending routine command. trigger runs
 * refresh on a shared IO scope, one job at a time.
 */
package com.melrelia.messagingapp.routines

import android.content.Context
import com.melrelia.messagingapp.services.RestrictionEnforcer
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.DeviceCommandAcks
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object RoutineSync {
    /**
     * SupervisorJob keeps a failed refresh from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var job: Job? = null

    fun trigger(context: Context) {
        // Ignores the call while an earlier refresh is still active.
        if (job?.isActive == true) return
        val appContext = context.applicationContext
        job = scope.launch { runCatching { refresh(appContext) } }
    }

    /**
     * Returns null if there is no session, the fetch fails or has no body, or the session changed
     * meanwhile; otherwise the fetched set.
     */
    suspend fun refresh(context: Context): RoutineSetDto? {
        val session = SessionManager.getSession(context) ?: return null
        val dto = try {
            val response = RoutineApi.create().get(RoutineApi.bearer(session.token), session.userId)
            if (response.isSuccessful) response.body() else null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } ?: return null
        // The session may have changed while the request was in flight.
        if (SessionManager.getSession(context) != session) return null
        AppBlockManager.initialize(context, session.userId)

        val accepted = AppBlockManager.applyRoutines(session.userId, dto)
        // Runs whether or not the routines were accepted.
        withContext(Dispatchers.Main) {
            RestrictionEnforcer.reconcileDeviceLock(context)
        }

        val command = dto.command
        val state = command?.state
        val pending = command != null && state in setOf("requested", "queued", "delivered")
        // Acknowledges only accepted commands still requested, queued or delivered whose desired
        // version matches, e.g. desired 7 with dto.version 7, and only if version 7 is now
        // installed.
        if (accepted && command != null && pending && command.desired?.routine_version == dto.version) {
            val installed = (AppBlockManager.state.value).routines
            if (installed?.version == dto.version) {
                DeviceCommandAcks.onRoutineCommand(context, session.userId, command.id, command.desired)
            }
        }
        return dto
    }
}
