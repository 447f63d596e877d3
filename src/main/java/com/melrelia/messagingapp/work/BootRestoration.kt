package com.melrelia.messagingapp.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.services.LocationTrackingService
import com.melrelia.messagingapp.utils.LocationAccess
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.TimeUnit

/**
 * Restores location sharing after a reboot: BootRestoreWorker asks the tracking service to start,
 * the service acknowledges the attempt once it is running, and when restoring fails the user is
 * asked to open the app. Attempts are keyed by session and boot, never by the raw token.
 */
object BootRestoration {
    private const val KEY_BOOT = "location_restore_boot"
    private const val KEY_SESSION = "location_restore_session"
    private const val KEY_CYCLE = "location_restore_cycle"
    private const val KEY_ATTEMPT = "location_restore_attempt"
    private const val CHANNEL_ID = "location_restore_v1"
    private const val NOTIFICATION_ID = 4108

    @Volatile private var restorePolicy: BootRestorePolicy? = null

    fun boot(context: Context): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    fun fingerprint(session: SessionManager.Session): String =
        LocationAccess.ownerKey(session.userId + "|" + session.identity)

    fun identity(session: SessionManager.Session, boot: Int): String = fingerprint(session) + ":" + boot

    fun policy(context: Context): BootRestorePolicy =
        restorePolicy ?: synchronized(this) {
            restorePolicy ?: BootRestorePolicy(
                context.applicationContext.getSharedPreferences("location_boot_restore", Context.MODE_PRIVATE),
                SystemClock::elapsedRealtime,
            ).also { restorePolicy = it }
        }

    fun schedule(context: Context, session: SessionManager.Session, bootCount: Int) {
        if (bootCount < 0) return
        // Only tracking that last ran for this account before the current boot needs restoring.
        val tracked = context.getSharedPreferences("tamper_monitor", Context.MODE_PRIVATE)
        if (tracked.getString("service_owner", null) != session.userId ||
            tracked.getInt("service_boot", -2) == bootCount
        ) return
        val request = OneTimeWorkRequestBuilder<BootRestoreWorker>()
            .setInputData(
                workDataOf(
                    BootRestoreWorker.KEY_USER_ID to session.userId,
                    BootRestoreWorker.KEY_BOOT_COUNT to bootCount,
                    KEY_SESSION to fingerprint(session),
                    KEY_CYCLE to policy(context).cycle(identity(session, bootCount)),
                )
            )
            // Longer than the acknowledgement window, so a retry finds the service's answer.
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "location_boot_restore_${LocationAccess.ownerKey(session.userId)}",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Asks the tracking service to start for this attempt. A refused start ends the restore and
     * asks the user to open the app.
     */
    fun requestStart(context: Context, session: SessionManager.Session, boot: Int, cycle: Int): Boolean {
        val key = identity(session, boot)
        val intent = Intent(context, LocationTrackingService::class.java)
            .setAction(LocationTrackingService.ACTION_RESTORE)
            .putExtra(KEY_BOOT, boot)
            .putExtra(KEY_SESSION, fingerprint(session))
            .putExtra(KEY_CYCLE, cycle)
            .putExtra(KEY_ATTEMPT, policy(context).attempt(key))
        return try {
            ContextCompat.startForegroundService(context, intent)
            true
        } catch (error: RuntimeException) {
            Log.i("LocationStart", "Boot restore start refused", error)
            policy(context).failed(key, terminal = true)
            showRecovery(context)
            false
        }
    }

    /**
     * Marks the restore attempt carried by the start intent complete. Intents of another session,
     * boot, cycle or attempt change nothing.
     */
    fun acknowledge(context: Context, session: SessionManager.Session, startIntent: Intent) {
        if (startIntent.action != LocationTrackingService.ACTION_RESTORE) return
        val boot = startIntent.getIntExtra(KEY_BOOT, -1)
        if (boot < 0 || boot != boot(context)) return
        if (startIntent.getStringExtra(KEY_SESSION) != fingerprint(session)) return
        val key = identity(session, boot)
        val policy = policy(context)
        if (startIntent.getIntExtra(KEY_CYCLE, -1) != policy.cycle(key)) return
        policy.acknowledge(key, startIntent.getIntExtra(KEY_ATTEMPT, -1))
    }

    /** The user resumed sharing from the app, which completes this boot's restore. */
    fun acknowledgeUserRecovery(context: Context, session: SessionManager.Session) {
        policy(context).acknowledgeUserRecovery(identity(session, boot(context)))
        clearRecovery(context)
    }

    fun showRecovery(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Location sharing recovery", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            Intent(context, MainActivity::class.java)
                .putExtra("navigate_to_map", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Location sharing paused")
            .setContentText("Open FamSafe to resume sharing your location with your family.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // If posting is refused, the notification is skipped.
        try {
            manager.notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
        }
    }

    fun clearRecovery(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
}
