/*
 * Watches the app's own permissions, location setting, notifications, overlay and device-admin
 * state, and turns changes between checks into tamper events stored in a local database for later
 * upload. start wires several triggers (AppOps mode changes, two broadcasts, activity resumes, an
 * accessibility-settings observer and a scheduled watchdog), and each one calls check, which
 * launches evaluate on an IO scope. evaluate runs under one Mutex. It compares current readings
 * with per-user flags kept in shared preferences, inserts one event per change and then rewrites
 * those flags. serviceStarted, serviceStopped and signedOut update the owner fields that evaluate
 * reads.
 */
package com.melrelia.messagingapp.tamper

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.services.EnforcementLifecycle
import com.melrelia.messagingapp.services.LockScreenService
import com.melrelia.messagingapp.services.RestrictionEnforcer
import com.melrelia.messagingapp.session.Supervision
import com.melrelia.messagingapp.utils.SessionManager
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object TamperMonitor {
    private const val PREFS_NAME = "tamper_monitor"
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope, so later checks
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes evaluate and recordDisableRequest, because both read and then rewrite last_event
     * and other per-user preference keys.
     */
    private val lock = Mutex()
    private var started = false
    /**
     * Volatile because service callbacks write it while evaluate reads it on IO threads.
     */
    @Volatile private var runningOwner: String? = null
    /**
     * Identity of the session evaluate last ran for; when it changes, foregroundObservedOwner is
     * reset.
     */
    private var monitoringSession: String? = null
    /**
     * Set to a user id once the policy observation reports enforcement running; until then the
     * enforcement_service reading is not tracked.
     */
    private var foregroundObservedOwner: String? = null

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Synchronized together with the started flag, so the registrations below happen once per
     * process even if start is called again.
     */
    @Synchronized
    fun start(app: Application) {
        if (started) return
        started = true
        val appOps = app.getSystemService(AppOpsManager::class.java)
        // The overlay case runs first, so the lock screen is already hidden or reconciled before
        // the general reconcile and check.
        val listener = AppOpsManager.OnOpChangedListener { op, _ ->
            if (op == AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW) overlayPermissionChanged(app)
            RestrictionEnforcer.reconcileDeviceLock(app); check(app); ProtectionSync.trigger(app)
        }
        // A SecurityException skips only the AppOps watchers; the receiver, callbacks and watchdog
        // below are still registered.
        try {
            listOf(
                AppOpsManager.OPSTR_FINE_LOCATION,
                AppOpsManager.OPSTR_COARSE_LOCATION,
                AppOpsManager.OPSTR_RECORD_AUDIO,
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                AppOpsManager.OPSTR_GET_USAGE_STATS,
            ).forEach { appOps.startWatchingMode(it, app.packageName, listener) }
        } catch (error: SecurityException) {
            Log.w("TamperMonitor", "AppOps listener unavailable; watchdog remains active", error)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                check(app)
            }
        }
        // Not exported, so only system or in-app broadcasts for location-provider and
        // app-block-state changes reach it.
        ContextCompat.registerReceiver(app, receiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION).apply {
            addAction("android.app.action.APP_BLOCK_STATE_CHANGED")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                check(app)
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        TamperWork.scheduleWatchdog(app)
        // Registration failure is logged rather than thrown, leaving start's other triggers in
        // place.
        runCatching {
            val handler = Handler(Looper.getMainLooper())
            app.contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                false,
                object : ContentObserver(handler) {
                    override fun onChange(selfChange: Boolean) {
                        check(app)
                    }
                },
            )
        }.onFailure { Log.w("TamperMonitor", "Accessibility observer unavailable; lifecycle and WorkManager checks remain", it) }
        // Initial check, so state that changed while the process was down is compared with stored
        // flags right away.
        check(app); ProtectionSync.trigger(app)
    }

    /**
     * Without overlay permission it hides the restriction UI and stops LockScreenService instead
     * of reconciling the device lock.
     */
    internal fun overlayPermissionChanged(context: Context) {
        if (!Settings.canDrawOverlays(context)) {
            RestrictionEnforcer.hide()
            context.stopService(Intent(context, LockScreenService::class.java))
            return
        }
        RestrictionEnforcer.reconcileDeviceLock(context)
    }

    fun check(context: Context) {
        val appContext = context.applicationContext
        // Uses the application context so the coroutine never holds an Activity; the caller
        // returns before evaluate runs.
        scope.launch { evaluate(appContext) }
    }

    fun adminDisableRequested(context: Context) {
        val appContext = context.applicationContext
        scope.launch { recordDisableRequest(appContext) }
    }

    /**
     * Records at most one pending disable request per user. It proceeds only if the admin is
     * active for the user, protection is enabled, no grant exists and no disable_requested_at is
     * stored.
     */
    internal suspend fun recordDisableRequest(context: Context) {
        try {
            lock.withLock {
                val session = SessionManager.getSession(context) ?: return@withLock
                val userId = session.userId
                if (!TamperProtection.adminActiveFor(context, userId) ||
                    !TamperProtection.isEnabled(context) ||
                    TamperProtection.hasGrant(context)
                ) return@withLock
                val p = prefs(context)
                if (p.getLong("$userId:disable_requested_at", 0L) > 0L) return@withLock
                // Keeps timestamps increasing: with last_event 5000 and a clock reading 4000, now
                // becomes 5001.
                val now = maxOf(System.currentTimeMillis(), p.getLong("$userId:last_event", 0L) + 1)
                // The session is re-read so nothing is written for a session that changed during
                // the checks above.
                if (SessionManager.getSession(context) != session) return@withLock
                TamperEventDatabase.get(context).events().insert(
                    listOf(TamperEvent(UUID.randomUUID().toString(), userId, "device_admin_disable_requested", true, now)),
                )
                p.edit().putLong("$userId:disable_requested_at", now).putLong("$userId:last_event", now + 1).apply()
                TamperWork.scheduleUpload(context, userId)
            }
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            Log.w("TamperMonitor", "Deactivation request not recorded", error)
        }
    }

    fun serviceStarted(context: Context, owner: String) {
        runningOwner = owner
        // Stores the owner with the boot count, so a later evaluate can compare the boot the
        // service started in with the current one.
        prefs(context).edit().putString("service_owner", owner).putInt("service_boot", boot(context)).apply()
        check(context)
    }

    fun serviceStopped(context: Context, owner: String?) {
        if (runningOwner == owner) runningOwner = null
        check(context)
    }

    fun signedOut(context: Context) {
        runningOwner = null
        foregroundObservedOwner = null
        TamperProtection.clearGrant(context)
        prefs(context).edit().remove("service_owner").apply()
    }

    /**
     * Returns -1 when the setting is absent; evaluate's default of -2 for a never-stored boot
     * stays distinct from that.
     */
    private fun boot(context: Context) = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    suspend fun evaluate(context: Context) {
        try {
            lock.withLock {
                // withLock is inline, so this return leaves evaluate while still releasing the
                // mutex.
                val session = SessionManager.getSession(context) ?: return
                val userId = session.userId
                if (monitoringSession != session.identity) {
                    monitoringSession = session.identity
                    foregroundObservedOwner = null
                }
                val p = prefs(context)
                val z = Supervision.isSupervised(context, userId)
                val local = mutableMapOf<String, Boolean>()
                // True only when fine-location permission is granted and location is switched on.
                local["location"] = granted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    context.getSystemService(LocationManager::class.java).isLocationEnabled
                local["background_location"] = granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                local["microphone"] = granted(context, Manifest.permission.RECORD_AUDIO)
                local["notifications"] = NotificationManagerCompat.from(context).areNotificationsEnabled()
                val requested = TamperProtection.isEnabled(context)
                val policyObservation = ProtectionPolicyStore.observed(context)
                // Overlay, usage-access, accessibility, enforcement and restriction readings come
                // from the policy observation and are tracked only for supervised users.
                if (z) {
                    local["overlay"] = policyObservation.overlay_permission
                    local["usage_access"] = policyObservation.usage_access
                    local["accessibility"] = policyObservation.accessibility
                    if (policyObservation.enforcement_running) {
                        foregroundObservedOwner = userId
                    }
                    // Tracked only in foreground mode and after running was seen for this user, so
                    // a service that has not started yet produces no reading.
                    if (EnforcementLifecycle.mode(context) == EnforcementLifecycle.Mode.FOREGROUND &&
                        foregroundObservedOwner == userId
                    ) {
                        local["enforcement_service"] = policyObservation.enforcement_running
                    }
                    // An "unknown" state leaves out both restriction keys, so no change is
                    // computed for them.
                    if (policyObservation.restriction_state != "unknown") {
                        local["restriction_interrupted"] =
                            policyObservation.restriction_state != "system_controls"
                        local["restriction_unavailable"] =
                            policyObservation.restriction_state != "unavailable"
                    }
                }
                // A stored policy that has been published and then disabled.
                val activePolicy = ProtectionPolicyStore.policy(context)
                // True only for a stored policy with a version above zero and enabled false; a
                // null policy gives false.
                val signedOutPolicy = activePolicy?.version?.let { it > 0L && !activePolicy.enabled } == true
                if (requested || (z && (
                        policyObservation.admin_active ||
                        p.getBoolean("$userId:admin_observed", false)
                    ))) {
                    // The expected admin state is true if the admin is active, modification was
                    // granted or the published policy is disabled.
                    val expectedAdmin = policyObservation.admin_active ||
                        policyObservation.modification_granted || signedOutPolicy
                    local["device_admin"] = expectedAdmin
                }
                // Holds stored values only for keys measured in this run, so keys not read this
                // time are never compared.
                val previous = local.keys
                    .filter { p.contains("$userId:$it") }
                    .associateWith { p.getBoolean("$userId:$it", false) }
                // On the first supervised run the supervised-only keys are dropped, so values
                // stored before supervision started are not compared.
                val relevantPrevious = if (!z || p.getBoolean("$userId:supervision_monitored_v2", false)) previous
                    else previous - setOf(
                        "overlay", "usage_access", "accessibility", "enforcement_service",
                        "restriction_interrupted",
                        "restriction_unavailable",
                    )
                // Likewise device_admin is not compared on the first run after protection was
                // requested.
                val comparablePrevious = if (!requested || p.getBoolean("$userId:protection_requested", false)) {
                    relevantPrevious
                } else relevantPrevious - "device_admin"
                val changes = permissionChanges(comparablePrevious, local).toMutableList()
                val serviceOwner = p.getString("service_owner", null)
                val previousBoot = p.getInt("service_boot", -2)
                val missingService = missingTrackedService(userId, serviceOwner, previousBoot, boot(context), runningOwner)
                // An event is added only when the result differs from the stored service_alert, so
                // a lasting state yields one event.
                val serviceChanged = missingService != p.getBoolean("$userId:service_alert", false)
                if (serviceChanged) changes.add(TamperChange("background_service", missingService))

                // A disable request stays pending for two minutes while the admin is still active.
                val requestedAt = p.getLong("$userId:disable_requested_at", 0L)
                // Expires when the admin is no longer active or the elapsed time falls outside [0,
                // 120000). Requested at 1000 and checked at 50000, it stays pending; checked at
                // 130000, or with the clock set back, it expires.
                val requestExpired = requestedAt > 0L &&
                    (!TamperProtection.isAdminActive(context) ||
                        System.currentTimeMillis() - requestedAt !in 0L until 120_000L)
                if (requestExpired) changes.add(TamperChange("device_admin_disable_requested", false))

                // With last_event 9000, a clock reading 8000 and two changes, the events get 9001
                // and 9002, and 9003 is stored as last_event.
                var seq = maxOf(System.currentTimeMillis(), p.getLong("$userId:last_event", 0L) + 1)
                val events = changes.map {
                    TamperEvent(UUID.randomUUID().toString(), userId, it.issue, it.active, seq++)
                }
                // Checked again before any write, so events and flags are never stored under a
                // session that changed meanwhile.
                if (SessionManager.getSession(context) != session) return

                val database = TamperEventDatabase.get(context)
                val dao = database.events()
                if (events.isNotEmpty()) dao.insert(events)

                // Once observed, this stays true unless the published policy is disabled and the
                // admin is inactive; a supervised user with an active admin also sets it.
                val admin = (p.getBoolean("$userId:admin_observed", false) &&
                    (!signedOutPolicy || policyObservation.admin_active)) ||
                    (z && policyObservation.admin_active)
                val editor = p.edit()
                    .putBoolean("$userId:service_alert", missingService)
                    .putBoolean("$userId:protection_requested", requested)
                    .putBoolean("$userId:supervision_monitored_v2", z)
                    .putBoolean("$userId:admin_observed", admin)
                if (requestExpired) editor.remove("$userId:disable_requested_at")
                // Every key measured this run is stored, and all flags go out in one apply
                // together with the new last_event.
                local.forEach { (issue, active) -> editor.putBoolean("$userId:$issue", active) }
                editor.putLong("$userId:last_event", seq).apply()

                // An upload is scheduled whenever any event is pending, not only those inserted
                // now, so earlier unsent events are retried.
                val hasPending = dao.pending(userId).isNotEmpty()
                if (hasPending) TamperWork.scheduleUpload(context, userId)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("TamperMonitor", "Tamper check deferred", error)
        }
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
