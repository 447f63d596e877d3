package com.melrelia.messagingapp.services

/**
 * Same body as pauseAfterGraceExpiry, so retries pause identically.
 */
private suspend fun LocationTrackingService.pauseAfterGraceExpiryRetry() {
    pauseAcquisitionDueToGraceExpiry()
}
