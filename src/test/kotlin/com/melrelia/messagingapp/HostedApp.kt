package com.melrelia.messagingapp

import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp

/**
 * The app as the phone starts it. Robolectric creates no content provider, so the manifest's
 * androidx.startup and Firebase providers, which a phone runs before Application.onCreate, are
 * started here first (robolectric.properties names this class).
 */
class HostedApp : App() {
    override fun onCreate() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(this, Configuration.Builder().build())
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
