/*
 * Does the same single call to pauseAcquisitionDueToGraceExpiry as pauseAfterGraceExpiry.
 */
package com.melrelia.messagingapp.services

internal suspend fun LocationTrackingService.pauseAfterGraceExpiryRetry() {
    pauseAcquisitionDueToGraceExpiry()
}
