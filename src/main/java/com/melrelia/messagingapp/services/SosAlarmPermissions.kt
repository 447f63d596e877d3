package com.melrelia.messagingapp.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat

/** The channel and the system grants the guardian's SOS alarm relies on. */
object SosAlarmPermissions {

    const val CHANNEL_ID = "sos_alarm_playback_v1"

    /** The alarm's channel. It has no sound of its own: [SosAlarmService] plays the siren. */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(CHANNEL_ID, "SOS alarms", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Family SOS alerts"
            setSound(null, null)
            setBypassDnd(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
    }

    /** Whether this app may let an SOS through Do Not Disturb. */
    fun hasPolicyAccess(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true

    fun policyAccessIntent(): Intent =
        Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Whether an SOS may wake the screen and show over the lock screen; always true before Android 14. */
    fun canUseFullScreen(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
}
