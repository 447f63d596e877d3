/*
 * Tries to grant the candidate ticket for the session and, if granted, restarts acquisition and
 * relaunches cached geofence restoration in the service scope.
 */
package com.melrelia.messagingapp.services

import com.melrelia.messagingapp.utils.LocationAccessCoordinator
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.launch

internal suspend fun LocationTrackingService.resumeAuthorisedLocation(
    session: SessionManager.Session,
    candidate: LocationAccessCoordinator.Ticket,
): Boolean {
    // Captured before grantLocation runs, so the branch and the result use grace state from before
    // the grant.
    val graceOpen = !isGraceExpired && acquisitionGate.allows(session)
    val granted = grantLocation(session, candidate)
    if (granted) {
        if (!graceOpen) { resumeAcquisitionAfterGrace() } else { requestLocationUpdates() }
        serviceScope.launch { restoreCachedGeofences() }
    }
    // True only when the grant succeeded while grace was closed, meaning
    // resumeAcquisitionAfterGrace ran.
    return granted && !graceOpen
}
