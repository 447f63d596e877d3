package com.melrelia.messagingapp.services

import android.util.Log

/**
 * Only logs and calls stopSelf; no other cleanup happens here.
 */
private suspend fun LocationTrackingService.stopAfterInitialisationFailure() {
    Log.i("LocationStart", "Initialisation failed; tracking stopped")
    stopSelf()
}
