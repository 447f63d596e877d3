/*
 * Suspending extension that only delegates to pauseAcquisitionDueToGraceExpiry on the service.
 */
package com.melrelia.messagingapp.services

internal suspend fun LocationTrackingService.pauseAfterGraceExpiry() {
    pauseAcquisitionDueToGraceExpiry()
}
