package com.melrelia.messagingapp.calls

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager

/** WorkManager as the app's manifest would start it through androidx.startup, which Robolectric doesn't run. */
internal object Work {
    fun start(context: Context) {
        if (WorkManager.isInitialized()) return
        WorkManager.initialize(context, Configuration.Builder().build())
    }
}
