package com.melrelia.messagingapp.sos

import android.content.Context
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Sends the phone's latest location for the active SOS event, at most once a
 * minute, while the event stays active and belongs to the signed-in user.
 * Only a fix newer than the last one sent is posted.
 */
internal suspend fun CoroutineScope.runLocationUpdates(app: Context) {
    // Zero means no fix has been sent yet, so the first fix with a positive location_at goes out.
    var lastSentAt = 0L
    while (isActive) {
        val state = SosStateStore.sender.value
        val active = state.event?.takeIf { it.active } ?: break
        val session = SessionManager.getSession(app) ?: break
        val fix = SosSender.lastLocation(app)

        // The location read suspends: a sign-out or account switch landing
        // there must stop the loop before posting with the stale identity.
        if (SessionManager.getSession(app) != session || active.owner.id != session.userId) break

        if (fix != null && fix.location_at > lastSentAt) {
            // A throw, a non-2xx reply or an empty body all leave lastSentAt unchanged, so the
            // same fix is tried again next round.
            val dto = runCatching {
                SosApi.create().location(SosApi.bearer(session.token), active.id, fix)
            }.getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
            // Apply only if the session hasn't changed while the call ran.
            if (dto != null && SessionManager.getSession(app) == session) {
                lastSentAt = fix.location_at
                SosStateStore.apply(app, dto)
            }
        }
        // The wait also follows a skipped or failed post.
        delay(60_000)
    }
}
