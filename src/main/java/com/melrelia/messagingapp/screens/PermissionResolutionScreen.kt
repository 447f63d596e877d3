/*
 * Lists every status from PermissionHelper.checkAllRequiredPermissions as a card with an Allowed
 * or Review tag. Each ungranted card has a button that opens the Android page chosen by
 * permissionSettingsIntent. The list lives in Compose state, and a lifecycle observer replaces it
 * on each resume, so the tags are redrawn after the user comes back from Settings. One notice
 * string is shared by all cards and reports the outcome of the latest launch.
 * refreshLocationPermissions is a separate entry point that an activity calls after location
 * access changes.
 */
package com.melrelia.messagingapp.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafePageHeading
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.services.SosAlarmPermissions
import com.melrelia.messagingapp.tamper.TamperProtection
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.GeofenceManager
import com.melrelia.messagingapp.utils.LocationTrackingEligibility
import com.melrelia.messagingapp.utils.PermissionHelper

/**
 * The checklist behind the "Action Required" reminder: each required permission with its state
 * and a way to its Android setting. The list is read again whenever the screen comes back.
 */
@Composable
fun PermissionResolutionScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on context, so a new context runs the check again; the first read happens during
    // composition, before any resume event arrives.
    var statuses by remember(context) { mutableStateOf(PermissionHelper.checkAllRequiredPermissions(context)) }
    var notice by remember { mutableStateOf<String?>(null) }

    DisposableEffect(lifecycleOwner, context) {
        // Only ON_RESUME triggers a re-read, because returning from a settings page is when grants
        // can have changed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                statuses = PermissionHelper.checkAllRequiredPermissions(context)
            }
        }
        // onDispose removes this same observer, so when the owner or context changes the old one
        // is dropped before a new one is added. An observer added while the owner is already
        // resumed is brought up to that state, so one extra read can follow the first composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The background comes before safeDrawingPadding so it fills behind the system bars. The
    // padding comes after verticalScroll so the 16 dp margin scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(alabaster)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FamSafePageHeading("Required permissions", "FamSafe needs these to protect your family in the background.")
        // Cards follow the order the helper returns; a granted entry shows only its title, tag and
        // description.
        statuses.forEach { status ->
            FamSafeCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        status.title,
                        modifier = Modifier.weight(1f),
                        color = obsidian,
                        fontWeight = FontWeight.SemiBold,
                    )
                    FamSafeTag(
                        text = if (status.granted) "Allowed" else "Review",
                        color = if (status.granted) Color(0xFF168565) else Color(0xFF99672C),
                    )
                }
                Text(status.description, color = slate, style = MaterialTheme.typography.bodySmall)
                if (!status.granted) {
                    FamSafeSecondaryButton(
                        text = "Open settings",
                        onClick = {
                            notice = try {
                                context.startActivity(permissionSettingsIntent(context, status.id))
                                null
                            } catch (_: ActivityNotFoundException) {
                                "Open Android Settings to review this permission."
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // Placed under the last card, so it is visible whichever card's button produced it.
        notice?.let { Text(it, color = slate, style = MaterialTheme.typography.bodySmall) }
        FamSafePrimaryButton(text = "Done", onClick = onFinished, modifier = Modifier.fillMaxWidth())
    }
}

/** The Android page where the permission [id] of [PermissionHelper.requiredPermissions] is granted. */
private fun permissionSettingsIntent(context: Context, id: String): Intent {
    // The package: URI limits the overlay, full-screen and app-details pages to this app; the
    // accessibility and usage pages are device-wide lists and take no data.
    val appPackage = Uri.parse("package:${context.packageName}")
    // Ids are matched as exact strings, so any id not listed here ends on the app details page.
    return when (id) {
        "device_admin" -> TamperProtection.activationIntent(context)
        "tamper_accessibility" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, appPackage)
        "usage" -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        "sos_dnd" -> SosAlarmPermissions.policyAccessIntent()
        "sos_full_screen" -> Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, appPackage)
        // Location and microphone are runtime permissions, granted on the app's own page.
        else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appPackage)
    }
}

/**
 * A location permission granted in Settings takes effect at once: tracking resumes from the
 * foreground, and safe zones are registered again when background location allows them.
 */
internal fun refreshLocationPermissions(activity: Activity) {
    // The geofence flag is read from GeofenceManager.hasPermissions at call time; when it is
    // false, only tracking is resumed.
    LocationTrackingEligibility.resumeFromForeground(activity, refreshGeofences = GeofenceManager.hasPermissions(activity))
}
