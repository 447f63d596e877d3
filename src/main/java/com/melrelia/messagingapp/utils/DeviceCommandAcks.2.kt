/*
 * Receives device-restriction and routine commands from the backend, applies them, and reports
 * progress as queued acknowledgements. onIncoming fetches the latest command and passes ones not
 * yet applied to onCommand, which records the command as deferred in shared preferences, queues a
 * "delivered" ack, and after a two-second pause queues the settled stage. Acks are kept as a JSON
 * list in preferences, capped at 20; enqueue appends and flush sends them in order under a mutex.
 * onEnforcementReady re-fetches the deferred command when the readiness snapshot changes. A
 * generation counter and session comparisons stop a stale fetch from applying.
 */
package com.melrelia.messagingapp.utils

import android.app.AppOpsManager
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import com.melrelia.messagingapp.api.DeviceRestrictionsDto
import com.melrelia.messagingapp.recovery.GuardianRecovery
import com.melrelia.messagingapp.routines.RoutineDesiredDto
import com.melrelia.messagingapp.services.AppBlockerService
import com.melrelia.messagingapp.services.EnforcementLifecycle
import com.melrelia.messagingapp.services.LockScreenService
import com.melrelia.messagingapp.services.RestrictionEnforcer
import com.melrelia.messagingapp.services.SosAccessibilityService
import com.melrelia.messagingapp.session.AuthHttp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DeviceCommandAcks {
    private const val PREFS = "famsafe_command_acks"
    private const val WATCHDOG_FETCH_MIN_GAP_MS = 10_000L
    /**
     * The readiness snapshot that last triggered a re-fetch and its elapsedRealtime stamp; both
     * are read and written only inside synchronized(this) in onEnforcementReady.
     */
    private var lastReadyAttempt: DeferredReadiness? = null
    private var lastReadyCheck = 0L
    /**
     * SupervisorJob keeps one failed launch from cancelling the other pending launches on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()
    /**
     * Serializes flush so two concurrent flushes cannot send the same queued ack twice and then
     * both rewrite the queue.
     */
    private val flushMutex = Mutex()
    // Incremented before every command fetch; a fetch result is only applied
    // while its generation is still the current one.
    private val generation = AtomicLong()

    /**
     * A new Retrofit instance is built on each call, reading AuthHttp.base and AppConfig.BASE_URL
     * at that moment.
     */
    private fun api() = Retrofit.Builder()
        .client(AuthHttp.base)
        .baseUrl(AppConfig.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(DeviceCommandApi::class.java)

    fun report(context: Context): CommandReport {
        // Usage access counts only when AppOps reports MODE_ALLOWED; a missing service or any
        // thrown error yields false.
        val usage = try {
            val ops = context.getSystemService(AppOpsManager::class.java)!!
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                context.packageName) == AppOpsManager.MODE_ALLOWED
        } catch (e: Throwable) { false }
        return CommandReport(
            LockScreenService.active,
            Settings.canDrawOverlays(context),
            usage,
            SosAccessibilityService.instance != null,
            AppBlockerService.enforcementRunning(),
        )
    }

    // Fetches the backend's latest command for the owner and applies it when
    // it is still eligible and no newer fetch or session change has happened.
    fun onIncoming(context: Context, owner: String, expectedId: String? = null) {
        val app = context.applicationContext
        // With no session, or a session for another user, it returns before bumping the
        // generation, so pending fetches stay valid.
        val session = SessionManager.getSession(app)?.takeIf { it.userId == owner } ?: return
        val gen = generation.incrementAndGet()
        scope.launch {
            try {
                // The prefix is stripped and re-added, so a token stored with or without "Bearer "
                // produces exactly one prefix.
                val latest = api().latest("Bearer " + session.token.removePrefix("Bearer "), owner)
                    .body()?.latest ?: return@launch
                if (!commandEligibleForApply(null, latest, System.currentTimeMillis())) {
                    // The deferred record is cleared only if this is the command the caller
                    // expected (or none was named), no newer fetch started, and the session is
                    // unchanged.
                    if ((expectedId == null || expectedId == latest.id) &&
                        generation.get() == gen &&
                        SessionManager.getSession(app) == session) {
                        clearDeferred(app, owner)
                    }
                    return@launch
                }
                val desired = latest.desired ?: return@launch
                withContext(Dispatchers.Main) {
                    // Generation and session are checked again after the network round trip,
                    // because another call may have superseded this one meanwhile.
                    if (generation.get() == gen && SessionManager.getSession(app) == session) {
                        AppBlockManager.applyDeviceRestrictions(owner, desired)
                        try {
                            EnforcementLifecycle.start(app, "device_command")
                        } catch (e: RuntimeException) {
                            // Only a background-start refusal is tolerated; any other
                            // RuntimeException leaves withContext and reaches the Exception
                            // handler below, which logs it.
                            if (!EnforcementLifecycle.isBackgroundStartRefusal(e)) throw e
                            Log.w("DeviceCommandAcks", "Watchdog start refused", e)
                        }
                        RestrictionEnforcer.reconcileDeviceLock(app)
                        // A command the backend already marks "applied" needs no further ack, so
                        // only its deferred record is dropped.
                        if (latest.state != "applied") onCommand(app, owner, latest.id, desired, latest.expires_at)
                        else clearDeferred(app, owner)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not logged as a reconciliation failure.
                throw e
            } catch (e: Exception) {
                Log.e("DeviceCommandAcks", "Authoritative command reconciliation failed; reconnect may retry", e)
            }
        }
    }

    fun onRoutineCommand(context: Context, owner: String, commandId: String, desired: RoutineDesiredDto) {
        val app = context.applicationContext
        if (commandId.isBlank()) return
        if (SessionManager.getUserId(app) != owner) return
        // The "delivered" ack is queued at once; the settled stage follows after the delay.
        enqueue(app, PendingAck(owner, commandId, CommandAckBody("delivered")))
        scope.launch {
            // Give the routine change a moment to settle before reporting.
            delay(2000)
            if (SessionManager.getUserId(app) != owner) return@launch
            val routines = AppBlockManager.state.value.routines
            // The report carries the routine version currently held in state, so the stage is
            // judged against what is actually installed.
            val report = report(app).copy(routine_version = routines?.version)
            val (stage, reason) = evaluateRoutineCommand(desired, report)
            enqueue(app, PendingAck(owner, commandId, CommandAckBody(stage, reason, report)))
        }
    }

    fun onCommand(
        context: Context,
        owner: String,
        commandId: String,
        desired: DeviceRestrictionsDto,
        expiresAt: Long? = null,
    ) {
        val app = context.applicationContext
        if (commandId.isBlank()) return
        if (SessionManager.getUserId(app) != owner) return
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Without an explicit expiry, keep the stored deadline of this command
        // or default to one day from now.
        val deadline = expiresAt ?: run {
            val sameId = prefs.getString("deferred_id", null) == commandId
            val now = System.currentTimeMillis()
            // Example: expiresAt is null and deferred_id already equals commandId with
            // deferred_until T, so T is kept; for a new id the deadline is now plus 86,400,000 ms
            // (24 h).
            if (sameId) prefs.getLong("deferred_until", now + 86_400_000L) else now + 86_400_000L
        }
        // known means this owner and command id are already recorded, so the command is a repeat
        // rather than a new one.
        val known = prefs.getString("deferred_owner", null) == owner &&
            prefs.getString("deferred_id", null) == commandId
        if (!known || prefs.getLong("deferred_until", 0L) != deadline) {
            val editor = prefs.edit().putString("deferred_owner", owner)
                .putString("deferred_id", commandId).putLong("deferred_until", deadline)
            // A new command drops the previous readiness snapshot, so onEnforcementReady cannot
            // treat the old command's snapshot as current.
            if (!known) editor.remove("deferred_readiness")
            // commit is synchronous, so the delayed check below and onEnforcementReady read the
            // new record.
            editor.commit()
        }
        if (!known) {
            // The "delivered" ack is queued only the first time a command id is seen for this
            // owner.
            enqueue(app, PendingAck(owner, commandId, CommandAckBody("delivered")))
        }
        // Captured now so the delayed work can be abandoned if the session changes during the
        // pause.
        val captured = SessionManager.getSession(app)
        scope.launch {
            delay(2000)
            if (SessionManager.getUserId(app) != owner) return@launch
            val report = report(app)
            // It proceeds only if the session, the applied restrictions and the deferred record
            // all still match this command; otherwise nothing more is acked.
            if (SessionManager.getSession(app) == captured &&
                AppBlockManager.state.value.deviceRestrictions == desired &&
                prefs.getString("deferred_owner", null) == owner &&
                prefs.getString("deferred_id", null) == commandId) {
                // An expired command is dropped without a settled ack.
                if (deadline <= System.currentTimeMillis()) {
                    clearDeferred(app, owner)
                    return@launch
                }
                // While guardian recovery is active for a manual lock, nothing is acked and the
                // deferred record stays.
                if (desired.is_manually_locked && GuardianRecovery.active(app, owner)) return@launch
                val (stage, reason) = settledCommandAck(desired, report)
                // Any stage past "delivered" ends the deferral; a "delivered" stage stores the
                // readiness snapshot, so onEnforcementReady can spot a later change and retry.
                if (stage != "delivered") {
                    clearDeferred(app, owner)
                } else {
                    val readiness = gson.toJson(DeferredReadiness(owner, commandId, desired, report))
                    if (prefs.getString("deferred_readiness", null) != readiness) {
                        prefs.edit().putString("deferred_readiness", readiness).commit()
                    }
                }
                enqueue(app, PendingAck(owner, commandId, CommandAckBody(stage, reason, report)))
            }
        }
    }

    @Synchronized private fun pending(app: Context): MutableList<PendingAck> =
        runCatching { gson.fromJson<MutableList<PendingAck>>(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("pending", "[]"), object : TypeToken<MutableList<PendingAck>>() {}.type) }
            .getOrNull() ?: mutableListOf()

    @Synchronized private fun store(app: Context, value: List<PendingAck>) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("pending", gson.toJson(value.takeLast(20))).apply()
    }

    private fun clearDeferred(app: Context, owner: String) {
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the owner's own record is cleared; deferred_until stays, but without deferred_id
        // onEnforcementReady returns before reading it.
        if (prefs.getString("deferred_owner", null) == owner)
            prefs.edit().remove("deferred_id").remove("deferred_owner")
                .remove("deferred_readiness").commit()
    }

    // Re-fetches the deferred command when local readiness has changed since
    // the last recorded attempt, throttled by elapsed time.
    fun onEnforcementReady(context: Context) {
        synchronized(this) {
            val app = context.applicationContext
            val uid = SessionManager.getUserId(app) ?: return
            val desired = AppBlockManager.state.value.deviceRestrictions
            // Manual lock during guardian recovery suppresses any re-fetch.
            if (desired != null && desired.is_manually_locked && GuardianRecovery.active(app, uid)) return
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val id = prefs.getString("deferred_id", null) ?: return
            if (prefs.getString("deferred_owner", null) != uid) return
            if (prefs.getLong("deferred_until", 0L) <= System.currentTimeMillis()) {
                clearDeferred(app, uid); return
            }
            val attempt = DeferredReadiness(uid, id,
                AppBlockManager.state.value.deviceRestrictions, report(app))
            val stored = runCatching {
                gson.fromJson(prefs.getString("deferred_readiness", null), DeferredReadiness::class.java)
            }.getOrNull()
            // Same owner, command, restrictions and report as the recorded snapshot means
            // readiness has not changed, so there is nothing to retry.
            if (stored == attempt) return
            // Before any snapshot exists, a retry waits until enforcement is running or the lock
            // screen is active.
            if (stored == null && !attempt.report.enforcement_running && !attempt.report.lock_active) return
            val now = SystemClock.elapsedRealtime()
            val last = lastReadyAttempt
            // Any attempt within 10 s of the last blocks; a repeat of the same attempt is blocked
            // for 30 s. Example: last check at 100,000 and now 115,000 gives 15,000, so the same
            // attempt returns while a different one proceeds.
            if (last != null && now - lastReadyCheck in 0L until WATCHDOG_FETCH_MIN_GAP_MS) return
            if (last == attempt && now - lastReadyCheck in 0L until 30_000L) return
            lastReadyAttempt = attempt
            lastReadyCheck = now
            // onIncoming only launches a coroutine, so calling it while holding the lock does not
            // block on the network.
            onIncoming(app, uid)
        }
    }

    // Queues an acknowledgement and triggers a flush; a repeated identical
    // "delivered" ack is not queued again.
    private fun enqueue(app: Context, ack: PendingAck) {
        synchronized(this) {
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val encoded = gson.toJson(ack)
            // Only "delivered" acks are remembered, so an identical repeat is not stored twice but
            // still triggers a flush to send whatever is queued.
            if (ack.body.stage == "delivered" && prefs.getString("last_pending_ack", null) == encoded) {
                scope.launch { flush(app) }
                return
            }
            store(app, pending(app).apply { add(ack) })
            if (ack.body.stage == "delivered") {
                prefs.edit().putString("last_pending_ack", encoded).apply()
            }
        }
        // Launched outside the lock so the flush, which takes the same monitor, does not run while
        // this thread holds it.
        scope.launch { flush(app) }
    }

    suspend fun flush(context: Context) {
        flushMutex.withLock {
            val app = context.applicationContext
            // Without a session nothing is sent and the queue is kept for a later flush.
            val session = SessionManager.getSession(app) ?: return
            val queue = synchronized(this) { pending(app) }
            // Acks to drop from the queue: those of other owners and those the
            // backend accepted or finally rejected.
            val done = mutableListOf<PendingAck>()
            for (ack in queue) {
                // Acks for other owners are dropped unsent, because they cannot be sent with this
                // session's token.
                if (ack.owner != session.userId) { done += ack; continue }
                // A session change mid-loop stops sending, so remaining acks are not sent under
                // the wrong token.
                if (SessionManager.getSession(app) != session) break
                val response = runCatching {
                    api().ack("Bearer " + session.token.removePrefix("Bearer "), ack.command_id, ack.body)
                }.getOrNull()
                // A network failure or an unlisted status (for example 500) stops the loop and
                // keeps this and later acks for retry; 400, 403, 404, 410 or 422 counts as final,
                // so the ack is removed.
                if (response == null ||
                    (!response.isSuccessful && response.code() !in setOf(400, 403, 404, 410, 422))) break
                done += ack
            }
            if (done.isNotEmpty()) synchronized(this) {
                // The queue is re-read under the lock and filtered by equality, so acks enqueued
                // while sending were in progress are kept.
                store(app, pending(app).filter { it !in done })
            }
        }
    }
}
