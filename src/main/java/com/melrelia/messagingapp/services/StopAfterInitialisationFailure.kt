/*
 * Logs the initialisation failure under the LocationStart tag, then stops the service.
 */
package com.melrelia.messagingapp.services

import android.util.Log

internal suspend fun LocationTrackingService.stopAfterInitialisationFailure() {
    Log.i("LocationStart", "Initialisation failed; tracking stopped")
    stopSelf()
}
