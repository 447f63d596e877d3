/*
 * Shows the permission resolution screen in the app theme; the screen's onFinished callback closes
 * this activity.
 */
package com.melrelia.messagingapp.screens

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme

class PermissionResolutionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MessagingAppTheme { PermissionResolutionScreen(onFinished = ::finish) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just creation, so returning here repeats the location
        // permission refresh.
        refreshLocationPermissions(this)
    }
}
