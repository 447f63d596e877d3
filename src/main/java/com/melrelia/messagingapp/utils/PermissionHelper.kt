/*
 * Reports which runtime, special-access and alarm permissions the app still lacks, and posts one
 * tappable notification when any are missing. `requiredPermissions` reads the current system state
 * into a list of `Status` rows. `checkAllRequiredPermissions` calls it, then either cancels the
 * prompt or posts it. Both the notification and its `PendingIntent` use the shared
 * `NOTIFICATION_ID`, so each post replaces the previous prompt.
 */
package com.melrelia.messagingapp.utils

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.screens.PermissionResolutionActivity
import com.melrelia.messagingapp.services.SosAccessibilityService
import com.melrelia.messagingapp.services.SosAlarmPermissions
import com.melrelia.messagingapp.tamper.TamperProtection

object PermissionHelper {
    /**
     * One row per permission: `id` is a stable key and `granted` is a snapshot taken when the list
     * is built.
     */
    data class Status(
        val id: String,
        val title: String,
        val description: String,
        val granted: Boolean,
    )

    /**
     * Builds 7 to 9 rows in display order: the two optional tamper rows first, then seven rows
     * that are always present.
     */
    fun requiredPermissions(context: Context): List<Status> {
        SosAlarmPermissions.ensureChannel(context)
        /**
         * Any exception yields false, and only MODE_ALLOWED counts as granted, so MODE_DEFAULT
         * reports usage access as missing.
         */
        val usage = runCatching {
            (context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName,
            ) == AppOpsManager.MODE_ALLOWED
        }.getOrDefault(false)
        val accessibilityNeeded = TamperProtection.isEnabled(context)
        val expected = ComponentName(context, SosAccessibilityService::class.java)
        /**
         * The setting is a colon-separated list of flattened component names. When it is null it
         * becomes one empty entry, which unflattenFromString rejects and mapNotNull drops.
         * Comparing ComponentName objects rather than strings matches both the short ".Service"
         * form and the fully qualified form.
         */
        val accessibilityGranted = android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ).orEmpty().split(':').mapNotNull(ComponentName::unflattenFromString).contains(expected)
        /**
         * Example: with tamper protection enabled but `hasGrant` true, only the accessibility row
         * is shown. With protection disabled, neither row is shown.
         */
        val deviceAdminNeeded = accessibilityNeeded && !TamperProtection.hasGrant(context)
        return buildList {
            if (deviceAdminNeeded) {
                add(
                    Status(
                        "device_admin",
                        "Device Administrator",
                        "Optional legacy Device Admin adds a standard uninstall confirmation step. Android deactivation remains available.",
                        TamperProtection.isAdminActive(context),
                    )
                )
            }
            if (accessibilityNeeded) {
                add(
                    Status(
                        "tamper_accessibility",
                        "Accessibility enforcement",
                        "Observe app changes for restrictions; Android permission and uninstall screens remain accessible.",
                        accessibilityGranted,
                    )
                )
            }
            add(
                Status(
                    "overlay",
                    "Draw over other apps",
                    "Show app restriction overlays.",
                    Settings.canDrawOverlays(context),
                )
            )
            add(
                Status(
                    "usage",
                    "Usage Access",
                    "Recognize which app is currently open.",
                    usage,
                )
            )
            add(
                Status(
                    "location",
                    "Precise location",
                    "Share your location with your family.",
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED,
                )
            )
            // Granted only when both fine and background location are held. Background location
            // alone, or fine location alone, reports false.
            add(
                Status(
                    "background_location",
                    "Location all the time",
                    "Choose Allow all the time so Safe Zones can save battery and detect departures while FamSafe is closed.",
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        ) == PackageManager.PERMISSION_GRANTED,
                )
            )
            add(
                Status(
                    "microphone",
                    "Microphone",
                    "Enable permitted audio and voice features.",
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED,
                )
            )
            add(
                Status(
                    "sos_dnd",
                    "SOS Do Not Disturb access",
                    "Allow SOS alerts to interrupt Do Not Disturb where Android permits. " +
                            "On Android 15+, your DND mode must also allow alarms.",
                    SosAlarmPermissions.hasPolicyAccess(context),
                )
            )
            add(
                Status(
                    "sos_full_screen",
                    "Full-screen SOS alarms",
                    "Allow SOS alerts to wake the screen and show over the lock screen.",
                    SosAlarmPermissions.canUseFullScreen(context),
                )
            )
        }
    }

    /**
     * Returns the same snapshot on every path; the notification is only a side effect.
     */
    fun checkAllRequiredPermissions(context: Context): List<Status> {
        val statuses = requiredPermissions(context)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "famsafe_permission_actions"
        
        // The list always holds at least seven rows, so this check is never satisfied vacuously.
        // Cancelling here removes a prompt left over from an earlier call.
        if (statuses.all { it.granted }) {
            notificationManager.cancel(NOTIFICATION_ID)
            return statuses
        }

        // Creating a channel with an existing id is allowed, so this runs on every call that
        // reaches it.
        val channel = NotificationChannel(channelId, "Required permissions", NotificationManager.IMPORTANCE_HIGH)
        notificationManager.createNotificationChannel(channel)

        // Android 13+ requires POST_NOTIFICATIONS permission. If not granted, we cannot post the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return statuses
            }
        }

        // Catches notifications that the user has blocked for the app, including on versions
        // without the runtime permission.
        val hasNotificationPermission = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!hasNotificationPermission) {
            return statuses
        }

        // Using the fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // calls instead of creating new ones.
        val intent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            Intent(context, PermissionResolutionActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // OnlyAlertOnce lets a repost under the same id update silently, and AutoCancel removes
        // the prompt once it is tapped.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("FamSafe: Action Required")
            .setContentText("Tap to enable required background permissions.")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Tap to enable required background permissions."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()

        try {
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Posting is best-effort; the statuses are returned either way.
        }

        return statuses
    }

    private const val NOTIFICATION_ID = 4301
}
