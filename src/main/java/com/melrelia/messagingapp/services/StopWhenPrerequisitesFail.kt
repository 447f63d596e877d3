/*
 * Logs that prerequisites failed or the service was destroying, then calls stopSelf.
 */
package com.melrelia.messagingapp.services

import android.util.Log

internal suspend fun LocationTrackingService.stopWhenPrerequisitesFail() {
    Log.i("LocationStart", "Prerequisites failed or service destroying; tracking stopped")
    stopSelf()
}
