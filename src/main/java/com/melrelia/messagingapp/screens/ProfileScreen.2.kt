/*
 * Helpers for a profile screen that track the open section in one shared MutableState<Int>, where
 * -1 means no section and 0 to 4 pick one. The open helpers each write a fixed index, and
 * dismissOrClear puts the value back to -1 before it lets the whole screen close.
 * ProfileHeaderContent draws the account header text, while two helpers pass control to an Android
 * activity or to OtaUpdater.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.lime
import com.melrelia.messagingapp.utils.OtaUpdater
import java.util.Locale

// Closes the open section first; dismisses the screen only when no section is open.
private fun dismissOrClear(currentScreen: MutableState<Int>, onDismiss: () -> Unit) {
    // Any value of 0 or above counts as an open section, so a first back press returns to the
    // profile root.
    if (currentScreen.value >= 0) {
        currentScreen.value = -1
    } else {
        onDismiss()
    }
}

@Composable
private fun ProfileHeaderContent(
    accountLabel: String,
    isLoading: Boolean,
    joinedLabel: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A blank or whitespace-only label falls back to a generic title.
        Text(
            accountLabel.ifBlank { "Your account" },
            style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold
        )
        Text(
            if (isLoading) {
                "Loading account…"
            } else {
                // Underscores become spaces and Locale.ROOT keeps casing independent of device
                // language, so "joined_recently" shows as "JOINED RECENTLY".
                joinedLabel.replace('_', ' ').uppercase(Locale.ROOT)
            },
            color = lime, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold
        )
        Text("Your FamSafe, your way", color = Color(0xFFBDCEE0), style = MaterialTheme.typography.bodyMedium)
    }
}

private fun openFirstSection(currentScreen: MutableState<Int>) { currentScreen.value = 0 }

private fun openSecondSection(currentScreen: MutableState<Int>) { currentScreen.value = 1 }

/**
 * Privacy uses index 3 and auth uses 2, so the indices don't follow the order the helpers appear
 * in.
 */
private fun openPrivacy(currentScreen: MutableState<Int>) { currentScreen.value = 3 }

private fun openAuth(currentScreen: MutableState<Int>) { currentScreen.value = 2 }

private fun openPermissionResolution(context: Context) {
    context.startActivity(Intent(context, PermissionResolutionActivity::class.java))
}

private fun openAbout(currentScreen: MutableState<Int>) { currentScreen.value = 4 }

private fun checkForUpdates(context: Context) { OtaUpdater.checkAndDownloadUpdate(context) }
