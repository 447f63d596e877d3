package com.melrelia.messagingapp.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.melrelia.messagingapp.recovery.GuardianRecovery
import com.melrelia.messagingapp.recovery.GuardianRecoveryActivity
import com.melrelia.messagingapp.routines.Occurrence
import com.melrelia.messagingapp.screens.AppBlockedDialogActivity
import com.melrelia.messagingapp.utils.ActiveChatTracker
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.AppRestrictionState
import com.melrelia.messagingapp.utils.PermissionHelper
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.TrustedClock
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Why the whole phone is locked right now: a guardian's manual lock, a routine's lock window, or
 * both. An extra-time grant of the matching kind lifts each one.
 */
data class DeviceLockDecision(
    val manual: Boolean,
    val routine: Occurrence?,
) {
    val locked: Boolean get() = manual || routine != null
}

fun deviceLockDecision(state: AppRestrictionState, now: Long): DeviceLockDecision =
    DeviceLockDecision(
        manual = state.deviceRestrictions?.is_manually_locked == true && state.manualLockGrant(now) == null,
        routine = state.routineLock(now)?.takeIf { state.routineLockGrant(now) == null },
    )

/**
 * The lock steps aside for the guardian-recovery screen only while that screen is the one on top
 * (not the chat behind it) and there is an account, signed in or retained, to recover.
 */
fun recoverySurfaceAllowed(
    recoveryVisible: Boolean,
    chatForeground: Boolean,
    hasSession: Boolean,
    hasRetainedOwner: Boolean,
): Boolean = recoveryVisible && !chatForeground && (hasSession || hasRetainedOwner)

/** What to do with the block screen when [foreground] comes to the front. */
internal fun restrictionAction(
    foreground: String?,
    ownPackage: String,
    blocked: Boolean,
    shown: String?,
): RestrictionAction = when {
    // No resume seen yet, or this app (the block screen itself) is on top: leave things as they are.
    foreground == null || foreground == ownPackage -> RestrictionAction.Keep
    blocked -> if (shown == foreground) RestrictionAction.Keep else RestrictionAction.Show(foreground)
    shown != null -> RestrictionAction.Hide
    else -> RestrictionAction.Keep
}

/**
 * Applies the child's restrictions on the phone: the device lock through LockScreenService and
 * the per-app block screen through AppBlockedDialogActivity.
 */
object RestrictionEnforcer {
    private const val TAG = "RestrictionEnforcer"

    @Volatile private var shownPackage: String? = null
    @Volatile private var surface: WeakReference<Activity>? = null
    @Volatile private var lockLabel: String? = null
    private var watching = false

    /** Starts or stops the lock overlay so it matches the current device-lock decision. */
    fun reconcileDeviceLock(context: Context) {
        val app = context.applicationContext
        AppBlockManager.initialize(app)
        val owner = SessionManager.enforcementOwner(app)
        val state = owner?.let { AppBlockManager.stateFor(it) }
        val now = TrustedClock.now(app)
        val decision = state?.let { deviceLockDecision(it, now) }
        val lock = Intent(app, LockScreenService::class.java)
        // Guardian recovery lifts every lock for its duration.
        if (decision == null || !decision.locked || GuardianRecovery.active(app, owner)) {
            lockLabel = null
            if (LockScreenService.active) app.stopService(lock)
            return
        }
        // The lock is an overlay window; without the permission the reminder runs instead.
        if (!Settings.canDrawOverlays(app)) {
            PermissionHelper.checkAllRequiredPermissions(app)
            return
        }
        val label = if (decision.manual) {
            "when unlocked by Guardian"
        } else {
            decision.routine?.end?.let { "at " + DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(it) }
        }
        if (LockScreenService.active && label == lockLabel) return
        try {
            app.startService(lock.putExtra("UNLOCK_TIME", label))
            lockLabel = label
        } catch (error: IllegalStateException) {
            Log.w(TAG, "Device lock service could not start", error)
        }
    }

    /** Shows the block screen over [packageName] when it may not run now, or takes it down. */
    fun onForeground(context: Context, packageName: String?) {
        val app = context.applicationContext
        val blocked = packageName != null && packageName != app.packageName &&
            AppBlockManager.isAppBlocked(app, packageName)
        when (val action = restrictionAction(packageName, app.packageName, blocked, shownPackage)) {
            RestrictionAction.Keep -> Unit
            RestrictionAction.Hide -> hide()
            is RestrictionAction.Show -> show(app, action.packageName)
        }
    }

    /** Takes the block screen down; the next blocked app brings it back. */
    fun hide() {
        shownPackage = null
        val activity = surface?.get() ?: return
        Handler(Looper.getMainLooper()).post { if (!activity.isFinishing) activity.finish() }
    }

    /**
     * The name of a surface that may stand in place of the expected restriction, or null when
     * none is allowed now.
     */
    fun allowedSurfaceFor(context: Context): String? {
        val owner = SessionManager.enforcementOwner(context)
        return when {
            GuardianRecovery.active(context, owner) -> "guardian_recovery"
            recoverySurfaceAllowed(
                recoveryVisible = GuardianRecoveryActivity.visible,
                chatForeground = ActiveChatTracker.isAppInForeground(),
                hasSession = SessionManager.getSession(context) != null,
                hasRetainedOwner = SessionManager.retainedOwner(context) != null,
            ) -> "guardian_recovery_screen"
            else -> null
        }
    }

    private fun show(app: Context, packageName: String) {
        watch(app)
        val label = runCatching {
            val pm = app.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        }.getOrNull()
        val now = TrustedClock.now(app)
        val bedtime = AppBlockManager.state.value.bedtimeActive(
            Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalTime(),
        )
        val intent = Intent(app, AppBlockedDialogActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            .putExtra("app_name", label)
            .putExtra("package_name", packageName)
            .putExtra("bedtime_mode", bedtime)
        try {
            // One block screen at a time: the previous one closes before the new one opens.
            surface?.get()?.let { previous -> Handler(Looper.getMainLooper()).post { previous.finish() } }
            app.startActivity(intent)
            shownPackage = packageName
        } catch (error: RuntimeException) {
            Log.w(TAG, "Block screen could not start", error)
        }
    }

    /** Follows the block screen's lifetime, so a closed screen is shown again when needed. */
    @Synchronized
    private fun watch(app: Context) {
        if (watching) return
        val application = app as? Application ?: return
        watching = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is AppBlockedDialogActivity) surface = WeakReference(activity)
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (activity is AppBlockedDialogActivity && surface?.get() === activity) {
                    surface = null
                    shownPackage = null
                }
            }
        })
    }
}
