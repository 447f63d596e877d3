package com.melrelia.messagingapp.services

import com.melrelia.messagingapp.utils.LocationAccessCoordinator
import com.melrelia.messagingapp.utils.SessionManager

/**
 * Grants location access for the session using the ticket issued at start.
 */
internal class GrantLocationOnStart(
    private val service: LocationTrackingService,
    private val session: SessionManager.Session,
    private val initialTicket: LocationAccessCoordinator.Ticket,
) {
    /**
     * Returns grantLocation's result unchanged, using the start ticket even if a newer one has
     * since been issued.
     */
    suspend operator fun invoke(): Boolean =
        service.grantLocation(session, initialTicket)
}
