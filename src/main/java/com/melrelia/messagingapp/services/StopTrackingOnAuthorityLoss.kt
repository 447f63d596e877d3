package com.melrelia.messagingapp.services

import android.util.Log

/**
 * Logs why sharing authority is unavailable and stops the service.
 */
internal class StopTrackingOnAuthorityLoss(
    private val reason: String,
    private val service: LocationTrackingService,
) {
    suspend operator fun invoke() {
        // The reason is logged before the service stops itself.
        Log.i("LocationStart", "Tracking stopped: sharing authority unavailable ($reason)")
        service.stopSelf()
    }
}
