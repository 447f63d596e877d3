package com.melrelia.messagingapp.tamper

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.melrelia.messagingapp.services.AppBlockerService
import com.melrelia.messagingapp.services.EnforcementLifecycle
import com.melrelia.messagingapp.utils.SessionManager
import com.google.gson.Gson
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pulls the authoritative enrolment state from the backend and converges this
 * device toward it, then confirms what was observed.
 */
object ProtectionSync {
    /**
     * SupervisorJob keeps the scope usable after one launched sync fails, so later triggers can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    /**
     * Ten seconds, measured on the elapsedRealtime clock.
     */
    private const val MIN_GAP = 10_000L

    private var lastOwner: String? = null
    /**
     * MIN_VALUE means no fetch has been claimed yet, so the first run is never delayed.
     */
    private var lastFetch = Long.MIN_VALUE

    /** The single in-flight trigger coroutine, if any. */
    private var job: Job? = null

    /** Set by [trigger]; consumed by [job]. */
    private var dirty = false

    /** Set by [trigger] when some caller asked for an immediate run. */
    private var forced = false

    /**
     * Runs a one-time sync for the signed-in principal.
     *
     * [force] bypasses the minimum-spacing check. When several triggers arrive
     * while a sync is in progress, any of them having [force] set means the
     * next run is forced.
     */
    @Synchronized
    fun trigger(
        context: Context,
        force: Boolean = false,
    ) {
        dirty = true
        forced = forced || force
        // Triggers that arrive during a run only mark it dirty and forced, and the running loop
        // picks them up.
        if (job?.isActive == true) return

        // The application context is kept, because the coroutine can outlive the caller.
        val app = context.applicationContext
        job =
            scope.launch {
                while (true) {
                    val mustFetch: Boolean
                    val delay: Long
                    // This lock is shared with trigger(), so a caller either sees the job still
                    // active or launches a new one.
                    synchronized(this@ProtectionSync) {
                        if (!dirty) {
                            job = null
                            return@launch
                        }
                        dirty = false
                    }
                    // Capture session info *after* dirty is cleared so that any
                    // concurrent trigger() call sets dirty=true for the next iteration.
                    val sessed: SessionManager.Session? = SessionManager.getSession(app)
                    val owner: String? = sessed?.identity

                    synchronized(this@ProtectionSync) {
                        val now = SystemClock.elapsedRealtime()
                        // A forced run, an owner change or a clock earlier than lastFetch gives
                        // zero. Otherwise, with lastFetch 100_000 and now 104_000, the delay is
                        // 6_000.
                        delay =
                            if (!forced &&
                                owner == lastOwner &&
                                lastFetch != Long.MIN_VALUE &&
                                now >= lastFetch
                            ) {
                                (MIN_GAP - (now - lastFetch)).coerceAtLeast(0L)
                            } else {
                                0L
                            }
                        // Claim the slot up front; a pull that fails still counts
                        // against the spacing window.
                        forced = false
                        // The window moves only when a fetch really starts, so a deferred run
                        // keeps the earlier anchor.
                        if (delay <= 0L) {
                            lastOwner = owner
                            lastFetch = now
                        }
                    }

                    if (delay > 0L) {
                        // An unforced run that lands inside the spacing window is
                        // deferred rather than dropped: schedule a sync for when
                        // the window opens.
                        TamperWork.scheduleProtectionSync(app, delay)
                        synchronized(this@ProtectionSync) {
                            // A forced trigger may have arrived between the two
                            // critical sections; if so, loop around instead of
                            // ending the coroutine.
                            if (!forced) {
                                // Unforced triggers that came in meanwhile are dropped here,
                                // because the scheduled sync covers them.
                                dirty = false
                                job = null
                                mustFetch = false
                            } else {
                                mustFetch = true
                            }
                        }
                        if (mustFetch) continue else return@launch
                    }

                    // On failure the loop still goes round and ends unless another trigger set
                    // dirty.
                    if (!refresh(app)) {
                        // Retry later through TamperWork.
                        TamperWork.scheduleProtectionSync(app)
                    }
                }
                // (loop exits only via `return@launch` above)
            }
    }

    /**
     * Pulls and applies the current policy. True when the policy was installed
     * and its report is confirmed or not needed.
     */
    suspend fun refresh(context: Context): Boolean =
        mutex.withLock {
            // Without a session it returns false and makes no network call.
            val session = SessionManager.getSession(context) ?: return@withLock false
            try {
                val api = ProtectionApi.create()
                val authorization = ProtectionApi.bearer(session.token)

                val response =
                    api.get(authorization, session.userId)
                        .takeIf { it.isSuccessful }
                        ?.body() ?: return@withLock false

                // Revalidate before the write, while holding the session manager's
                // lock. A logout or account switch during the download must not let
                // the replaced principal's state into the local store or the readback.
                val verified =
                    synchronized(SessionManager) {
                        val active = SessionManager.getSession(context)
                        // A different session or a failed install aborts before any preference or
                        // admin change.
                        if (active != session ||
                            !ProtectionPolicyStore.install(context, session.userId, response.policy)
                        ) {
                            return@synchronized null
                        }

                        // Cache the supervised flag per user.
                        context.getSharedPreferences("tamper_protection", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("supervised:${session.userId}", response.supervised)
                            .apply()

                        // A disabled policy with version 0 falls through to the enforcement
                        // branch.
                        if (!response.policy.enabled && response.policy.version > 0) {
                            // Protection was disabled remotely; release Device Admin
                            // if it is held for this user.
                            if (TamperProtection.adminActiveFor(context, session.userId)) {
                                TamperProtection.releaseAdmin(context)
                            }
                        } else {
                            // Start foreground enforcement if it should be running
                            // but is not.
                            val foreground =
                                EnforcementLifecycle.mode(context) ==
                                    EnforcementLifecycle.Mode.FOREGROUND &&
                                    !AppBlockerService.inForeground
                            if (foreground) {
                                // A start failure is only logged, so the observed state is still
                                // read and reported.
                                runCatching {
                                        EnforcementLifecycle.start(context, "protection_policy")
                                    }
                                    .onFailure { error ->
                                        Log.e(
                                            "ProtectionSync",
                                            "Enforcement start failed",
                                            error,
                                        )
                                    }
                            }
                        }
                        // This snapshot, taken under the session lock, becomes the report payload.
                        ProtectionPolicyStore.observed(context)
                    }
                        ?: return@withLock false

                // Re-check local tamper state against the newly installed policy.
                TamperMonitor.check(context)
                // Nothing to report while unsupervised, without a policy version
                // and with Device Admin off.
                if (!(verified.supervised ||
                        response.policy.version != 0L ||
                        verified.admin_active)
                ) {
                    return@withLock true
                }

                // Skip uploading a report identical to one that has already been
                // accepted, within a 15-minute freshness window.
                val reportPrefs = context.getSharedPreferences("tamper_protection", Context.MODE_PRIVATE)
                // The serialized snapshot is the value compared against the cached report.
                val reportContent = Gson().toJson(verified)
                // The key comes from the identity alone, so each identity keeps one cached report.
                val contentHash = MessageDigest.getInstance("SHA-256").digest(session.identity.toByteArray()).joinToString("") { "%02x".format(it) }
                val hashKey = "report:$contentHash"
                val sentAt = reportPrefs.getLong("$hashKey:at", 0L)
                val elapsed = System.currentTimeMillis() - sentAt
                // A future timestamp (elapsed<0) must not suppress the upload.
                val recentlySent = elapsed in 0..899_999L
                if (recentlySent && reportPrefs.getString(hashKey, null) == reportContent) return@withLock true

                val reported = api.report(authorization, session.userId, verified)
                // If the session changed during the upload, the result is discarded and nothing is
                // cached.
                if (SessionManager.getSession(context) != session) return@withLock false

                if (reported.isSuccessful) {
                    // Only accepted reports are cached, so a rejected one is sent again next time.
                    reportPrefs.edit().putString(hashKey, reportContent).putLong("$hashKey:at", System.currentTimeMillis()).apply()
                }
                // Succeed only if the report was accepted and the observed state
                // is unchanged.
                reported.isSuccessful && ProtectionPolicyStore.observed(context) == verified
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the caller's cancellation is not reported as a plain
                // failure.
                throw e
            } catch (e: Exception) {
                false
            }
        }
}
