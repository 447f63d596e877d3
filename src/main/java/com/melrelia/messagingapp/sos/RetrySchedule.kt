/*
 * Retries a pending SOS raise up to 30 times, calling viaSocket and then viaRest, until nothing is
 * pending, no session exists, or a result or unsupported mark is applied.
 */
package com.melrelia.messagingapp.sos

import android.content.Context
import com.melrelia.messagingapp.utils.SessionManager
import kotlin.math.min

internal suspend fun scheduleRetry(app: Context) {
    for (attempt in 1..30) {
        // The delay grows by 5 s per attempt and is capped at 60 s: attempt 3 waits 15 s, and
        // attempts 12 onward wait 60 s.
        kotlinx.coroutines.delay(min(60_000L, attempt * 5_000L))
        val state = SosStateStore.sender.value
        val requestId = state.pendingRequestId ?: return
        val session = SessionManager.getSession(app) ?: return
        var unsupported = false
        val trigger = state.pendingTrigger ?: "button"
        val location = SosSender.lastLocation(app)
        val result = SosSender.viaSocket(session, SosRaiseRequest(requestId, trigger, location))
            ?: SosSender.viaRest(session, SosRaiseRequest(requestId, trigger, SosSender.lastLocation(app))) {
                unsupported = true
            }
        // A result is applied only if the session is unchanged after the calls; otherwise the loop
        // keeps retrying.
        if (unsupported && SessionManager.getSession(app) == session) {
            SosStateStore.markUnsupported(app)
            SosStatusNotification.show(app)
            return
        }
        if (result != null && SessionManager.getSession(app) == session) {
            SosStateStore.apply(app, result)
            SosStatusNotification.show(app)
            if (result.active) SosSender.startLocationUpdates(app)
            return
        }
    }
}
