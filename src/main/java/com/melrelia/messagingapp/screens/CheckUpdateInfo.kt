/*
 * Stores any update info that OtaUpdater finds in Compose state for the UI to read.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.utils.OtaUpdater
import com.melrelia.messagingapp.utils.UpdateInfo

internal suspend fun checkUpdateInfo(
    context: Context,
    updateInfo: MutableState<UpdateInfo?>
) {
    // A null result keeps the earlier value instead of clearing it.
    OtaUpdater.checkForUpdates(context)?.let { info ->
        updateInfo.value = info
    }
}
