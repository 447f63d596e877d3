/*
 * Checks and sends profile edits, and shows a card that leads the user to the system accessibility
 * settings. saveProfileChanges first decides synchronously whether the edit may be sent. If so, it
 * launches a coroutine on the given scope that calls AuthApiService.updateProfile and reports the
 * outcome through a toast or the shared error state. Otherwise it only writes a message into that
 * error state. SosSetupCard keeps no state of its own.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.api.ApiResult
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafeDestructiveButton
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.redFaint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The field values are read from the MutableState holders, so the caller owns all edit state and
 * this function only reads it, apart from writing error on failure.
 */
private fun saveProfileChanges(
    scope: CoroutineScope,
    name: MutableState<String>,
    initialName: MutableState<String>,
    email: MutableState<String>,
    initialEmail: MutableState<String>,
    newPassword: MutableState<String>,
    currentPassword: MutableState<String>,
    error: MutableState<String>,
    context: Context,
    phone: MutableState<String>,
    displayName: MutableState<String>,
    bio: MutableState<String>,
    avatarUrl: MutableState<String>,
    api: AuthApiService,
    token: String?
) {
    // Name, e-mail and password changes need the current password; other fields do not.
    if ((name.value == initialName.value && email.value == initialEmail.value && newPassword.value.isBlank())
        || currentPassword.value.isNotBlank()
    ) {
        scope.launch {
            // With no token the coroutine ends at once: no request is made and neither a toast nor
            // an error appears.
            if (token == null) return@launch
            // All four extra fields are always sent, changed or not.
            val meta = buildJsonObject {
                put("phone", phone.value)
                put("displayName", displayName.value)
                put("bio", bio.value)
                put("avatarUrl", avatarUrl.value)
            }
            // Only changed or non-blank values are passed. For example, with an unchanged name, a
            // new email and a blank new password, this sends name = null, email = the new address
            // and newPassword = null.
            val result = api.updateProfile(
                token = token,
                meta = meta,
                currentPassword = currentPassword.value.takeIf { it.isNotBlank() },
                email = email.value.takeIf { it != initialEmail.value },
                name = name.value.takeIf { it != initialName.value },
                newPassword = newPassword.value.takeIf { it.isNotBlank() }
            )
            // Success only shows a toast, and error keeps whatever it held before; failure
            // replaces error with the server's message.
            when (result) {
                is ApiResult.Success -> Toast.makeText(context, "Profile updated", Toast.LENGTH_SHORT).show()
                is ApiResult.Error -> error.value = result.message
            }
        }
        // Returning here skips the validation message below, so it is set only when the current
        // password is missing for a sensitive change.
        return
    }
    error.value = "Current password is required to save sensitive changes."
}

@Composable
fun SosSetupCard() {
    // Captured during composition so the click handler can start the settings activity.
    val context = LocalContext.current
    FamSafeCard(backgroundColor = redFaint.copy(alpha = 0.5f), borderColor = coral.copy(alpha = 0.4f)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("🚨 Hardware SOS Setup", style = MaterialTheme.typography.titleMedium, color = Color(0xFFB84240), fontWeight = FontWeight.Bold)
            Text(
                "Enable the FamSafe Accessibility Service to trigger emergency alerts by rapidly pressing the Volume Down button 4 times, even when the phone is locked.",
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF92514F),
                lineHeight = 20.sp
            )
            FamSafeDestructiveButton(
                text = "Open Accessibility Settings",
                onClick = {
                    context.startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
                },
                modifier = Modifier.fillMaxWidth(),
                loading = false
            )
        }
    }
}
