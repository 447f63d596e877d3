package com.melrelia.messagingapp.services

/**
 * Stops without logging, unlike the other stop paths here.
 */
private suspend fun LocationTrackingService.stopService() {
    stopSelf()
}
