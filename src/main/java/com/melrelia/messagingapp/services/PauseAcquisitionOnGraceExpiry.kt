package com.melrelia.messagingapp.services

/**
 * Pauses location acquisition because the grace window has expired.
 */
internal class PauseAcquisitionOnGraceExpiry(private val service: LocationTrackingService) {
    suspend operator fun invoke() {
        // Pauses unconditionally, with no gate or ticket check.
        service.pauseAcquisitionDueToGraceExpiry()
    }
}
