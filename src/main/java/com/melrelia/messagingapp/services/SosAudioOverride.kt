/*
 * Raises the alarm stream to its maximum for an SOS alert and, below VANILLA_ICE_CREAM with policy
 * access, sets the interruption filter to ALL, then later restores the user's earlier settings.
 * acquire stores the prior volume, filter, alert id and owner in private preferences, and release
 * reads them back and clears the file. The presence of the "volume" key marks an override as
 * active, so acquire must run before either release path has anything to undo.
 */
package com.melrelia.messagingapp.services

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.util.Log

class SosAudioOverride(context: Context) {
    /**
     * The non-null assertions make construction throw if either system service is unavailable.
     */
    private val audio = context.getSystemService(AudioManager::class.java)!!
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    private val saved = context.getSharedPreferences("sos_audio_override", Context.MODE_PRIVATE)

    fun acquire(alert: SosAlert) {
        // Remember the user's settings only once, so repeated alerts don't overwrite them
        if (!saved.contains("volume")) {
            // commit() writes synchronously, so the snapshot is stored before the volume and
            // filter are changed below.
            saved.edit()
                .putInt("volume", audio.getStreamVolume(AudioManager.STREAM_ALARM))
                .putInt("filter", notifications.currentInterruptionFilter)
                .putString("alert", alert.id)
                .putString("owner", alert.ownerId)
                .commit()
        }
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            notifications.isNotificationPolicyAccessGranted
        ) {
            runCatching {
                notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            }.onFailure { Log.w("SosAlarm", "DND override unavailable", it) }
        }
        runCatching {
            audio.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0,
            )
        }.onFailure { Log.w("SosAlarm", "Maximum alarm volume unavailable", it) }
    }

    /**
     * A second alert acquired while the first is still active does not replace the stored id and
     * owner, so only the first alert can trigger the restore here.
     */
    fun releaseIfMatches(alert: SosAlert) {
        if (
            saved.getString("alert", null) == alert.id &&
            saved.getString("owner", null) == alert.ownerId
        ) release()
    }

    fun release() {
        // With no snapshot there is nothing to restore, which also makes a repeated release do
        // nothing.
        if (!saved.contains("volume")) return
        val volume = saved.getInt("volume", 0)
        // Only restore when the user hasn't changed the volume since the override
        if (audio.getStreamVolume(AudioManager.STREAM_ALARM) == audio.getStreamMaxVolume(
                AudioManager.STREAM_ALARM,
            )
        ) {
            runCatching { audio.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0) }.onFailure {
                Log.w("SosAlarm", "Previous alarm volume could not be restored", it)
            }
        }
        val filter = saved.getInt(
            "filter",
            NotificationManager.INTERRUPTION_FILTER_ALL,
        )
        // The filter is put back only if it is still ALL and the saved value is NONE, ALARMS or
        // PRIORITY. For example, a saved PRIORITY is reapplied, but a saved ALL or unknown value
        // leaves the current filter alone.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            notifications.isNotificationPolicyAccessGranted &&
            notifications.currentInterruptionFilter ==
            NotificationManager.INTERRUPTION_FILTER_ALL &&
            filter in setOf(
                NotificationManager.INTERRUPTION_FILTER_NONE,
                NotificationManager.INTERRUPTION_FILTER_ALARMS,
                NotificationManager.INTERRUPTION_FILTER_PRIORITY,
            )
        ) {
            runCatching {
                notifications.setInterruptionFilter(filter)
            }.onFailure {
                Log.w("SosAlarm", "Previous DND filter could not be restored", it)
            }
        }
        // Clearing removes the "volume" marker, so the next acquire takes a fresh snapshot.
        saved.edit().clear().commit()
    }
}
