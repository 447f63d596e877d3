/*
 * Keeps a full-screen overlay window over the device while the service runs, showing the device
 * restriction, an optional bedtime schedule and unlock time, a button to ask the guardian to
 * review the lock, an emergency-call action and, when allowed, an extra-time section. onCreate
 * builds the Compose host, adds it to the WindowManager, then publishes the service through the
 * companion's instance and active fields. onCallSurface lets other code, from any thread, make the
 * overlay step aside or come back. onStartCommand sets the unlock label, and onDestroy clears the
 * shared fields and detaches the window.
 */
package com.melrelia.messagingapp.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.melrelia.messagingapp.components.RequestPresentation
import com.melrelia.messagingapp.components.RestrictionPresentation
import com.melrelia.messagingapp.components.SafetyComposeHost
import com.melrelia.messagingapp.components.ScreenLockedContent
import com.melrelia.messagingapp.extratime.ExtraTimeRules
import com.melrelia.messagingapp.extratime.ExtraTimeSync
import com.melrelia.messagingapp.extratime.RequestSubject
import com.melrelia.messagingapp.recovery.GuardianRecoveryActivity
import com.melrelia.messagingapp.screens.ChildExtraTimeSection
import com.melrelia.messagingapp.screens.GuardianRestrictionRequest
import com.melrelia.messagingapp.screens.extraTimeAvailable
import com.melrelia.messagingapp.utils.ActiveChatTracker
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.AppRestrictionState
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

class LockScreenService : Service() {

    companion object {
        /**
         * Set in onCreate only after the overlay is attached, and cleared in onDestroy only if it
         * still points at the same service, so a newer instance is never unset by an older one.
         */
        @Volatile private var instance: LockScreenService? = null

        /**
         * True from the moment the overlay is added until onDestroy; only this class can write it.
         */
        @Volatile var active: Boolean = false
            private set

        /**
         * Safe to call from any thread: the change is posted to the main looper, where window and
         * view updates must run. With no running instance, the call does nothing.
         */
        fun onCallSurface(visible: Boolean) {
            val s = instance ?: return
            Handler(Looper.getMainLooper()).post { s.applyCallSurface(visible) }
        }
    }

    /**
     * Remembers the current stepped-aside state, so repeated requests with the same value skip the
     * window update.
     */
    private var callSurfaceShown = false

    private lateinit var overlayView: SafetyComposeHost
    private lateinit var params: WindowManager.LayoutParams
    private lateinit var windowManager: WindowManager

    // Unlock time label, observed by the overlay's composition.
    private var unlockLabel by mutableStateOf<String?>(null)

    private fun applyCallSurface(visible: Boolean) {
        // Ignore calls before the overlay has been set up.
        if (!active || !::params.isInitialized) return
        // Duplicate requests return here, before the flags are touched.
        if (callSurfaceShown == visible) return
        callSurfaceShown = visible
        // NOT_TOUCHABLE lets every touch through to the phone's call
        // screen.
        params.flags = if (visible) {
            params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        } else {
            // Clearing uses AND with the inverted bit, so only NOT_TOUCHABLE is removed and the
            // other flags set in onCreate stay as they were.
            params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        }
        // A hidden View fires no motion events: the lock STEPS ASIDE so
        // taps reach the call screen beneath it.
        overlayView.visibility = if (visible) View.GONE else View.VISIBLE
        // Any exception from the window update is dropped; callSurfaceShown has already been
        // changed by then.
        runCatching { windowManager.updateViewLayout(overlayView, params) }
        android.util.Log.i(
            "FamSafe_Lock",
            if (visible) "Lock stepped aside for phone screen" else "Lock restored",
        )
    }

    override fun onCreate() {
        super.onCreate()

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // The composition reads AppBlockManager.state, ExtraTimeSync.child and unlockLabel, so the
        // lock screen recomposes whenever any of them changes.
        overlayView = SafetyComposeHost(this).apply {
            content {
                val appState by AppBlockManager.state.collectAsState()
                val scope = rememberCoroutineScope()
                // These request flags live in this composition only and start over if the overlay
                // is recreated.
                var sending by remember { mutableStateOf(false) }
                var confirmed by remember { mutableStateOf(false) }
                var feedback by remember { mutableStateOf<String?>(null) }
                val childState by ExtraTimeSync.child.collectAsState()
                // The schedule line appears only when both bedtime ends are set; a single end, or
                // no device rules, gives null.
                val bedtime = appState.deviceRestrictions?.let { rules ->
                    if (rules.bedtime_start != null && rules.bedtime_end != null) {
                        "Bedtime · ${rules.bedtime_start} – ${rules.bedtime_end}"
                    } else {
                        null
                    }
                }
                // Precedence is Sending, then Error, then Pending. For example, sending = true
                // with feedback left over from an earlier failure still shows Sending.
                val presentation = when {
                    sending -> RequestPresentation.Sending
                    feedback != null -> RequestPresentation.Error
                    confirmed -> RequestPresentation.Pending
                    else -> RequestPresentation.None
                }
                // The extra-time section is passed as content only when lockSubject finds a manual
                // or routine lock and extraTimeAvailable accepts it for the current child state;
                // otherwise content is null.
                ScreenLockedContent(
                    state = RestrictionPresentation(
                        name = "Device",
                        explanation = "Your guardian has paused device access. Only your guardian can change this restriction.",
                        schedule = bedtime,
                        unlock = unlockLabel,
                        request = presentation,
                        requestDetail = feedback ?: if (confirmed) {
                            "Request saved in family chat. Your device remains restricted until your guardian changes the rule."
                        } else {
                            null
                        },
                        requestLabel = "Ask guardian to review this lock",
                    ),
                    onRequest = {
                        if (!sending && !confirmed) {
                            // Set before launching, so a second tap while a request is in flight,
                            // or after one is confirmed, is ignored by the guard above.
                            sending = true
                            scope.launch {
                                try {
                                    GuardianRestrictionRequest.send(this@LockScreenService, "Device", null, true)
                                    confirmed = true
                                } catch (_: TimeoutCancellationException) {
                                    // This clause must stay before the CancellationException one,
                                    // since TimeoutCancellationException is itself a
                                    // CancellationException and would otherwise be rethrown.
                                    feedback = "Confirmation wasn't received. Check with your guardian; this device remains restricted."
                                } catch (cancelled: CancellationException) {
                                    // Other cancellations are rethrown so the composition scope's
                                    // cancellation still propagates.
                                    throw cancelled
                                } catch (_: Exception) {
                                    feedback = "Your guardian could not be contacted. Please try again."
                                } finally {
                                    // Runs on success, failure and cancellation alike, so the
                                    // button can never stay stuck in Sending.
                                    sending = false
                                }
                            }
                        }
                    },
                    onEmergency = {
                        try {
                            // A service is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required.
                            // When no app handles the emergency dial action, the RuntimeException
                            // drops through to the plain dialler and then to a text hint.
                            startActivity(Intent("android.intent.action.EMERGENCY_DIAL").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (_: RuntimeException) {
                            try {
                                startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } catch (_: RuntimeException) {
                                feedback = "Use Android's system emergency dialler for immediate help."
                            }
                        }
                    },
                    content = lockSubject(appState)
                        ?.takeIf { extraTimeAvailable(it, childState) }
                        ?.let { subject ->
                            @Composable { ChildExtraTimeSection(this@LockScreenService, subject) }
                        },
                )
            }
        }

        // A full-screen application overlay that keeps the screen on. Because it is MATCH_PARENT,
        // NOT_TOUCH_MODAL leaves no outside area for touches to pass through.
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // Swallow the Home and Back keys
        overlayView.isFocusableInTouchMode = true
        // Returns true, meaning consumed, for those two key codes and false for every other key.
        overlayView.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK
        }

        // The view is attached before active and instance are set, so applyCallSurface never runs
        // against an overlay that has not been added.
        windowManager.addView(overlayView, params)
        active = true
        instance = this

        // Step aside at once when the recovery surface is allowed to show.
        if (recoverySurfaceAllowed(
                recoveryVisible = GuardianRecoveryActivity.visible,
                chatForeground = ActiveChatTracker.isAppInForeground(),
                hasSession = SessionManager.getSession(this@LockScreenService) != null,
                hasRetainedOwner = SessionManager.retainedOwner(this@LockScreenService) != null,
            )
        ) {
            // onCallSurface posts its work, so the step-aside happens after onCreate returns;
            // instance was set just above, so the call finds this service.
            onCallSurface(true)
        }
    }

    // Takes the unlock time label passed with the start intent.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start overwrites the label. A missing or blank extra, including the null intent of
        // a sticky restart, sets it to null.
        unlockLabel = intent?.getStringExtra("UNLOCK_TIME")?.takeIf { it.isNotBlank() }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Clearing active first makes any applyCallSurface already posted return without touching
        // the window.
        active = false
        if (instance === this) instance = null
        if (::overlayView.isInitialized) {
            overlayView.close()
            // removeView failures are dropped, so teardown finishes even if the window is already
            // gone.
            runCatching { windowManager.removeView(overlayView) }
        }
    }

    /**
     * Reads the lock decision at the time from TrustedClock. A manual lock is reported as
     * manual_lock even when a routine also applies, and the routine's name, if any, goes in as the
     * last argument.
     */
    private fun lockSubject(rules: AppRestrictionState): RequestSubject? {
        val lock = deviceLockDecision(
            rules,
            com.melrelia.messagingapp.utils.TrustedClock.now(this@LockScreenService),
        )
        val routineLock = lock.manual || lock.routine != null
        val routine = lock.routine
        // With neither a manual nor a routine lock there is no subject, so the lock screen shows
        // no extra-time section.
        if (!routineLock) return null
        return ExtraTimeRules.subjectFor(
            if (lock.manual) "manual_lock" else "routine_lock",
            null,
            "Device",
            null,
            null,
            false,
            null,
            routine?.routine?.name,
        )
    }
}
