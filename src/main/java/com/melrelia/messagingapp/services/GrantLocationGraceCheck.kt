package com.melrelia.messagingapp.services

import com.melrelia.messagingapp.utils.LocationAccessCoordinator
import com.melrelia.messagingapp.utils.SessionManager

/**
 * Pauses acquisition when the gate no longer allows the session while this ticket is still the
 * current one.
 */
internal class GrantLocationGraceCheck(
    private val service: LocationTrackingService,
    private val session: SessionManager.Session,
    private val ticket: LocationAccessCoordinator.Ticket,
) {
    suspend operator fun invoke() {
        // A ticket that is no longer current never pauses acquisition, even when the gate rejects
        // the session.
        if (!service.acquisitionGate.allows(session) && service.locationTicket == ticket) {
            service.pauseAcquisitionDueToGraceExpiry()
        }
    }
}
