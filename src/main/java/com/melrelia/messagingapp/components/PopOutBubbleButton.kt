package com.melrelia.messagingapp.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.services.FloatingBubbleService

/**
 * Permission-aware pop-out button for the floating chat bubble.
 *
 * Tapping it calls [Settings.canDrawOverlays] to check whether the user has
 * granted "Draw over other apps" (SYSTEM_ALERT_WINDOW) permission. If not,
 * it launches [Settings.ACTION_MANAGE_OVERLAY_PERMISSION] to open the system
 * settings page for this app's package. Once granted, the button starts
 * [FloatingBubbleService] with the correct Intent extras.
 *
 * @param userId        The chat partner's userId.
 * @param username      The chat partner's display name.
 * @param avatarUrl     URL of the partner's profile picture, if any.
 * @param isGroup       Pass `true` for group chats.
 */
@Composable
fun PopOutBubbleButton(
    userId: String,
    username: String,
    avatarUrl: String?,
    isGroup: Boolean = false
) {
    val context = LocalContext.current

    // Overlay permission (SYSTEM_ALERT_WINDOW) cannot be granted via a standard
    // runtime permission dialog. We use the Settings intent instead, then check
    // back with canDrawOverlays() once the user returns to our app.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored; the permission itself is read again after the user returns
        // from the settings page.
        if (Settings.canDrawOverlays(context)) {
            startBubble(context, userId, username, avatarUrl, isGroup)
        } else {
            // Without the permission no bubble is started; the user only gets this notice.
            Toast.makeText(context, "Allow Draw over other apps to pop out this chat.", Toast.LENGTH_LONG).show()
        }
    }

    // If the permission is already held, the tap starts the bubble directly.
    TextButton(onClick = {
        if (Settings.canDrawOverlays(context)) {
            startBubble(context, userId, username, avatarUrl, isGroup)
        } else {
            // Launch the system settings page for this app's package
            launcher.launch(Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            ))
        }
    }) {
        Text("Pop out")
    }
}

/**
 * Builds the [Intent] that tells [FloatingBubbleService] to add a bubble for
 * the given chat, then starts the service in the foreground.
 *
 * **Intent extras passed to [FloatingBubbleService]:**
 *  - `userId`
 *  - `username`
 *  - `avatarUrl`
 *  - `openChat`  — always `true`.
 *  - `isGroup`
 */
private fun startBubble(context: Context, userId: String, username: String, avatarUrl: String?, isGroup: Boolean) {
    // Any RuntimeException from starting the service becomes a notice instead of a crash.
    try {
        val serviceIntent = Intent(context, FloatingBubbleService::class.java).apply {
            action = "com.melrelia.messagingapp.ADD_BUBBLE"
            putExtra("userId", userId)
            putExtra("username", username)
            // avatarUrl may be null, and the null is put into the extra as given.
            putExtra("avatarUrl", avatarUrl)
            // openChat is never false from this button.
            putExtra("openChat", true)
            putExtra("isGroup", isGroup)
        }
        // From API 26 this demands that the service call startForeground promptly. On newer
        // releases it may throw while the app is in the background, which the catch below handles.
        ContextCompat.startForegroundService(context, serviceIntent)
    } catch (_: RuntimeException) {
        Toast.makeText(
            context,
            "Could not start floating chat. Please try again while FamSafe is open.",
            Toast.LENGTH_LONG
        ).show()
    }
}
