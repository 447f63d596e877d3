package com.melrelia.messagingapp.services

/**
 * Pauses acquisition without calling stopSelf, unlike the stop paths.
 */
private suspend fun LocationTrackingService.pauseAfterGraceExpiry() {
    pauseAcquisitionDueToGraceExpiry()
}
