/*
 * Posts a short extra-time status notification on the child device, creating its channel first and
 * replacing any earlier notice with the same key.
 */
package com.melrelia.messagingapp.extratime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

/** One user-visible line ("Extra time — …") on the child device. */
object ChildExtraTimeNotice {
    private const val CHANNEL = "extra_time_status_v1"

    fun post(context: Context, key: String, text: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // An existing channel is left as it is, so creating it on every call makes sure it exists
        // before notify.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Extra time", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // 10 * 60_000 ms is ten minutes, after which the notice removes itself.
        val n: Notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Extra time")
            .setContentText(text)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setTimeoutAfter(10 * 60_000L)
            .build()
        // The fixed tag plus the key's hash form the id, so posting again with one key replaces
        // its notice; if notifying is not permitted, the notice is silently dropped.
        try { nm.notify("extra_time_child", key.hashCode(), n) } catch (_: SecurityException) {}
    }
}
