/*
 * Shows an amber warning icon in a header only while batteryOptimizationMissing is true; tapping
 * it starts PermissionResolutionActivity.
 */
package com.melrelia.messagingapp.screens

import android.content.Intent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationImportant
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melrelia.messagingapp.ui.theme.amber

/**
 * Header action shown while a permission FamSafe relies on is missing; it opens the permission
 * checklist.
 */
@Composable
fun PermissionReminder(
    batteryOptimizationMissing: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returning before anything is composed leaves no slot at all, so the caller's header closes
    // up when nothing is missing.
    if (!batteryOptimizationMissing) return
    val context = LocalContext.current
    // The activity is started from the composition's current context.
    IconButton(
        onClick = { context.startActivity(Intent(context, PermissionResolutionActivity::class.java)) },
        modifier = modifier,
    ) {
        Icon(
            Icons.Outlined.NotificationImportant,
            contentDescription = "Review required permissions",
            tint = amber,
        )
    }
}
