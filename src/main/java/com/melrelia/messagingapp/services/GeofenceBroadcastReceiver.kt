/*
 * Receives geofence broadcasts and drops any whose action, event or account route does not match,
 * then builds a LocationTrackingService start intent from the rest. An error event invalidates
 * GeofenceManager state. An enter or exit event goes through GeofenceManager.recordTransition, and
 * only the zones it returns are attached, along with an exit flag. The service starts only after
 * permissions, session eligibility and device readiness all pass.
 */
package com.melrelia.messagingapp.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.utils.GeofenceManager
import com.melrelia.messagingapp.utils.LocationTrackingEligibility
import com.melrelia.messagingapp.utils.SessionManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/**
 * Handles geofence transitions for the signed-in user: records entered or left
 * zones and, when tracking is allowed, forwards the state to LocationTrackingService.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_TRANSITION) return
        val event = GeofencingEvent.fromIntent(intent) ?: return
        val activeUid = SessionManager.getUserId(context) ?: return
        if (intent.data?.lastPathSegment != activeUid) return             // not this account's route
        // Built before the branch so both paths send the same action and owner; the error path
        // adds no zone extras.
        val service = Intent(context, LocationTrackingService::class.java)
            .setAction("com.melrelia.messagingapp.GEOFENCE_STATE")
            .putExtra("geofence_owner", activeUid)
        // An error event still falls through to the checks below, so the service can be woken
        // without zone_ids.
        if (event.hasError()) {
            GeofenceManager.invalidate(context)
            Log.w(TAG, "Geofencing unavailable (${event.errorCode}); restoring adaptive tracking")
        } else {
            val transition = event.geofenceTransition
            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER &&
                transition != Geofence.GEOFENCE_TRANSITION_EXIT
            ) return
            // A null triggering list yields an empty set, and repeated request IDs collapse into
            // one.
            val triggered = event.triggeringGeofences.orEmpty().map { it.requestId }.toSet()
            val changed = GeofenceManager.recordTransition(
                context,
                triggered,
                transition == Geofence.GEOFENCE_TRANSITION_ENTER,
            )
            if (changed.isEmpty()) return
            Log.i(TAG, (if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) "Arrived at" else "Left") +
                " " + changed.joinToString { it.name })
            service.putExtra("zone_ids", changed.map { it.id }.toTypedArray())
                .putExtra("geofence_exit",
                    transition == Geofence.GEOFENCE_TRANSITION_EXIT)
        }
        // Checked only after recordTransition has run, so zone state is saved even when tracking
        // will not start.
        if (!GeofenceManager.hasPermissions(context)) return
        if (LocationTrackingEligibility.eligibleSession(context) == null ||
            !LocationTrackingEligibility.deviceReady(context, true)
        ) return
        // A refused foreground start is logged rather than rethrown, so onReceive returns
        // normally.
        try {
            ContextCompat.startForegroundService(context, service)
        } catch (error: RuntimeException) {
            Log.w(TAG, "Tracking wake-up denied; saved state will be read on next eligible launch", error)
        }
    }

    companion object {
        const val ACTION_TRANSITION = "com.melrelia.messagingapp.GEOFENCE_TRANSITION"
        private const val TAG = "Geofence"
    }
}
