package com.melrelia.messagingapp.vpn

import android.content.Context
import android.os.SystemClock
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pushes device protection status to the dashboard.
 *
 * Reports go out on a state change, when a heartbeat is due, or when an
 * earlier send failed. Delivery is monotonic by [ProtectionStatus.seq], so an
 * older report can never overwrite a newer one that was already sent.
 */
object WebHealthReporter {
    const val HEARTBEAT_MS = 15 * 60 * 1000L
    /**
     * SupervisorJob keeps one failed send from cancelling the scope and so blocking later sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the seq check, the HTTP call and the prefs write as one unit, so two sends cannot
     * interleave and store an older seq last.
     */
    private val sendLock = Mutex()

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("famsafe_web_health", Context.MODE_PRIVATE)

    /** Clears all stored report state synchronously (commit). */
    fun reset(context: Context) {
        // commit rather than apply, so a read right after reset already sees empty state.
        prefs(context).edit().clear().commit()
    }

    /** Report [status] only when it changed (or a heartbeat is due, or an
     *  earlier send failed, or the last sent state differs). */
    fun onStatus(context: Context, status: ProtectionStatus, changed: Boolean) {
        // Drop a changed-owner cache first, so a new enforcement owner never
        // inherits the previous owner's sequence or last sent state.
        val currentOwner = prefs(context).getString("owner", null)
        if (currentOwner != SessionManager.enforcementOwner(context)) {
            // Clear and the new owner go in one commit, so no read sees the old seq with the new
            // owner.
            prefs(context).edit().clear().putString("owner", SessionManager.enforcementOwner(context)).commit()
        }
        // A minute of slack: a status arriving at 14 minutes after the last send already counts as
        // a heartbeat.
        val heartbeatDue = System.currentTimeMillis() - prefs(context).getLong("sent_at", 0L) >=
            HEARTBEAT_MS - 60_000
        val retryDue = prefs(context).getBoolean("pending", false)
        val lastState = prefs(context).getString("sent_state", null)
        // No change, nothing due, no pending retry and the same state as last sent: nothing to
        // send.
        if (!changed && !heartbeatDue && !retryDue && lastState == status.state.wire) return
        // applicationContext so the coroutine does not hold on to the caller's context.
        scope.launch { send(context.applicationContext, status) }
    }

    /** Only send when web protection is wanted, or when a state was sent
     *  before and [status] differs from it. */
    private fun relevant(context: Context, status: ProtectionStatus): Boolean =
        WebFilterPrefs.wanted(context) ||
            prefs(context).getString("sent_state", null).let { it != null && it != status.state.wire }

    /**
     * Send [status] (or the newest measured snapshot, whichever is newer by
     * seq). Calls are serialized and monotonic by [ProtectionStatus.seq].
     */
    suspend fun send(context: Context, status: ProtectionStatus): Boolean =
        sendLock.withLock {
            // Only switch to the newer measured snapshot when it belongs to the
            // same enforcement session; a different session's snapshot must
            // never be reported over this one.
            val measured = WebProtectionMonitor.status.value
            val current = if (measured.seq > status.seq &&
                measured.sessionEpoch == status.sessionEpoch) measured else status
            // seq 0 is unsequenced and skips the check; an older seq counts as done, not failed.
            if (current.seq > 0 && current.seq < prefs(context).getLong("sent_seq", 0L)) return@withLock true
            sendNow(context, current)
        }

    private suspend fun sendNow(context: Context, status: ProtectionStatus): Boolean {
        if (!relevant(context, status)) return true   // nothing to report, not a failure
        val epoch = WebFilterRuntime.sessionEpoch.get()
        // A snapshot measured in a previous enforcement session must not be
        // reported under a newer one.
        if (status.sessionEpoch != epoch) return false
        val session = SessionManager.getSession(context) ?: return false
        val now = SystemClock.elapsedRealtime()
        val dto = WebHealthReportDto(
            status.state.wire,
            status.since,
            status.checkedAt,
            status.rulesVersion,
            status.alwaysOn,
            status.lockdown,
            status.privateDns,
            status.detail,
            status.tunnelRunning == true,
            status.state == ProtectionState.PROTECTED,
            status.state == ProtectionState.OTHER_VPN,
            mapOf(
                "vpn_apps" to WebFilterController.installedVpnApps(context),
                "browser_notes" to WebFilterController.installedBrowserNotes(context),
                "last_verified_at" to status.lastVerifiedAt.takeIf { it > 0 },
                "report_seq" to status.seq.takeIf { it > 0 },
                "reporter_id" to status.seq.takeIf { it > 0 }?.let {
                    // Only sequenced reports carry a reporter id.
                    HealthSequence.reporterId(context, session.userId)
                },
                "measured_age_ms" to agedMs(now, status.checkedElapsed),
                "verified_age_ms" to status.lastVerifiedAt.takeIf { it > 0 }?.let {
                    agedMs(now, status.verifiedElapsed)
                },
            ),
        )
        // Drop the report if the session changed while it was being built.
        if (WebFilterRuntime.sessionEpoch.get() != epoch || SessionManager.getSession(context) != session) return false
        val ok = try {
            val api = WebFilterApi.factory()
            val response = api.reportHealth(WebFilterApi.bearer(session.token), session.userId, dto)
            response.isSuccessful
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        // Never let a slow response from a previous enforcement session
        // mutate the new session's stored state.
        if (WebFilterRuntime.sessionEpoch.get() != epoch) return ok
        val editor = prefs(context).edit()
        // Stored so the next onStatus sees the same owner and keeps this state.
        editor.putString("owner", session.userId)
        if (ok) editor.putLong("sent_at", System.currentTimeMillis())
            .putString("sent_state", status.state.wire)
            // Monotonic: a lagging HTTP call must never roll the sent seq back
            // below a newer successful report.
            .putLong("sent_seq", maxOf(status.seq, prefs(context).getLong("sent_seq", 0L)))
        // A failure leaves pending set, so the next onStatus retries even without a change.
        editor.putBoolean("pending", !ok)
        editor.apply()
        return ok
    }

    private fun agedMs(now: Long, measured: Long): Long? {
        // null when never measured, or when measured is ahead of now. For example now 5000 and
        // measured 3000 give 2000.
        if (measured <= 0 || now < measured) return null
        return now - measured
    }
}
