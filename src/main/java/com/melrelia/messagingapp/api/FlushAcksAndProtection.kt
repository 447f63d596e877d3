package com.melrelia.messagingapp.api

import android.content.Context
import com.melrelia.messagingapp.sos.SosSender
import com.melrelia.messagingapp.tamper.ProtectionSync
import com.melrelia.messagingapp.utils.DeviceCommandAcks

internal suspend fun flushAcksAndProtection(appContext: Context, userId: String) {
    // Failures of either step are ignored so the remaining steps still run
    runCatching { SosSender.refresh(appContext) }
    runCatching { DeviceCommandAcks.flush(appContext) }
    // This call is not wrapped in runCatching, so if it throws, ProtectionSync.trigger does not
    // run.
    DeviceCommandAcks.onIncoming(appContext, userId)

    ProtectionSync.trigger(appContext, true)
}
