/*
 * Stops the service through stopSelf, with no logging or other cleanup.
 */
package com.melrelia.messagingapp.services

internal suspend fun LocationTrackingService.stopService() {
    stopSelf()
}
