/*
 * Shows a block screen over the blocked app on a transparent window, blurred on API 31 and up. It
 * reads the app name, package and bedtime flag from the launching intent and passes them to
 * RestrictionScreen. The three callbacks decide how the dialog ends: release just closes it, home
 * opens the launcher and closes it, and emergency opens the dialer.
 */
package com.melrelia.messagingapp.screens

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme

/**
 * Block screen shown over the blocked app: a compact dialog on a transparent
 * window, so the app behind it stays visible.
 */
class AppBlockedDialogActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // API 31+: blur whatever is behind the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            // The radius is in pixels and only applies because FLAG_BLUR_BEHIND was added just
            // above.
            window.attributes = window.attributes.apply { blurBehindRadius = 40 }
        }
        // A missing name falls back to "This app"; a missing package stays null and is passed on
        // as is.
        val appName = intent.getStringExtra("app_name") ?: "This app"
        val packageName = intent.getStringExtra("package_name")

        setContent {
            MessagingAppTheme {
                // Defaults to false when the extra is absent.
                val bedtimeMode = intent.getBooleanExtra("bedtime_mode", false)
                RestrictionScreen(
                    context = this,
                    appName = appName,
                    blockedPackage = packageName,
                    initialBedtimeActive = bedtimeMode,
                    onReleased = ::finish,
                    onHome = ::returnToHome,
                    onEmergency = {
                        try {
                            // Opens the dialer with no number; finish() runs only once the start
                            // has succeeded.
                            startActivity(Intent(Intent.ACTION_DIAL))
                            finish()
                            true
                        } catch (e: RuntimeException) {
                            // A RuntimeException, such as ActivityNotFoundException when no dialer
                            // exists, reports false and leaves the dialog open.
                            false
                        }
                    },
                )
            }
        }
    }

    /** Sends the user to the home screen and closes this dialog. */
    fun returnToHome() {
        // NEW_TASK lets the home screen open in the launcher's own task, not inside this dialog's
        // task.
        startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }
}
