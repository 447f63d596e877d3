/*
 * Shows an eight-digit guardian PIN from the launching intent in one dialog over a
 * screenshot-blocking window. It does this only when the intent's owner_id matches the signed-in
 * user. In every other case the activity closes before drawing anything.
 */
package com.melrelia.messagingapp.tamper

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import com.melrelia.messagingapp.ui.theme.MessagingAppTheme
import com.melrelia.messagingapp.utils.SessionManager

class GuardianTamperActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the PIN out of screenshots, screen recordings and the recent-apps
        // thumbnail.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val ownerId = intent.getStringExtra("owner_id")
        // matches() tests the whole string, so "1234567" or "12345678a" becomes null and ends the
        // activity.
        val pin = intent.getStringExtra("pin")
            ?.takeIf { it.matches(Regex("[0-9]{8}")) }

        // A missing owner, another signed-in user or a rejected PIN all finish the activity before
        // setContent runs.
        if (ownerId == null || ownerId != SessionManager.getUserId(this) || pin == null) {
            finish()
            return
        }

        setContent {
            MessagingAppTheme {
                AlertDialog(
                    onDismissRequest = ::finish,
                    confirmButton = { TextButton(onClick = ::finish) { Text("Done") } },
                    title = { Text("FamSafe PIN") },
                    text = {
                        Text(
                            "Guardian PIN: $pin\n\nShare this PIN only if you approve " +
                                "changes to FamSafe protection. It allows changes for 15 minutes."
                        )
                    }
                )
            }
        }
    }
}
