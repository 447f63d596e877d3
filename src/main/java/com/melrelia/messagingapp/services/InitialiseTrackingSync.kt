package com.melrelia.messagingapp.services

/**
 * Syncs the dormancy state of the tracking service with its default arguments.
 */
internal class InitialiseTrackingSync(private val service: LocationTrackingService) {
    suspend operator fun invoke() {
        // Called with default arguments only; this class passes nothing through.
        service.syncDormancy()
    }
}
