package com.melrelia.messagingapp.vpn

import android.content.Context
import android.net.ConnectivityManager
import com.melrelia.messagingapp.utils.SessionManager
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps an `applied`/`failed` ACK alive until the backend has confirmed it.
 *
 * Until the server confirms, the report is durable state in prefs and every
 * [step] re-evaluates and re-sends it, so a failed POST only delays the report.
 *
 * The applied report is only emitted once [WebProtectionMonitor] reports the
 * tunnel as protected; it never fabricates success.
 */
object PendingAcks {

    private const val PREFS = "famsafe_web_pending_ack"

    /** Apply window. */
    const val STARTUP_WINDOW_MS = 180_000L

    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed driver from cancelling the scope, so later pokes can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Serializes [step]: the session check and the send happen as one step. */
    private val mutex = Mutex()
    private val storeLock = Any()

    /** When false, [poke] does not start the in-process driver. */
    @Volatile var autoDrive: Boolean = true
    @Volatile private var driver: Job? = null
    /** Set by [poke]; tells a driver that is about to stop to keep going. */
    @Volatile private var again = false
    private val driverLock = Any()

    data class Pending(
        val owner: String,
        val commandId: String,
        val version: Long,
        val enabled: Boolean,
        val rejected: Int,
        val startedAt: Long,
        val deadline: Long,
    )

    sealed class Step {
        /** `code` is the failed reason; null for applied. */
        data class Send(val stage: String, val code: String?) : Step()
        object Wait : Step()
    }

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Missing or unparsable JSON yields null, which callers treat as nothing pending.
     */
    fun load(c: Context): Pending? = runCatching {
        gson.fromJson(prefs(c).getString("pending", null), Pending::class.java)
    }.getOrNull()

    /**
     * commit() writes synchronously and returns whether the write succeeded; storeLock keeps this
     * from interleaving with clearIfStill's read-then-remove.
     */
    private fun save(c: Context, p: Pending?): Boolean =
        synchronized(storeLock) {
            prefs(c).edit().also {
                if (p == null) it.remove("pending") else it.putString("pending", gson.toJson(p))
            }.commit()
        }

    /** Removes the stored ACK only if it is still the same command and owner. */
    private fun clearIfStill(c: Context, p: Pending) = synchronized(storeLock) {
        val cur = load(c)
        // Owner is matched ignoring case, as in step's session check.
        if (cur != null && cur.commandId == p.commandId && cur.owner.equals(p.owner, true)) {
            save(c, null)
        }
    }

    /** Record that an apply just started; idempotent per command. */
    fun begin(context: Context, owner: String, dto: WebRulesDto) {
        val cmd = dto.command ?: return
        // Commands in any other state are ignored; no ACK is recorded for them.
        if (cmd.state !in setOf("requested", "queued", "delivered")) return
        val target = cmd.desired?.rule_version ?: cmd.desired?.web_rules_version ?: return
        // Only record when the rules in this payload are the version the command asks for.
        if (target != dto.version) return
        val now = System.currentTimeMillis()
        val same = load(context)
        // A repeat for the same command and owner keeps the stored startedAt and deadline, so
        // re-delivery never extends the window.
        if (same != null && same.commandId == cmd.id && same.owner == owner) {
            poke(context)
            return
        }
        save(context, Pending(owner, cmd.id, target, dto.enabled, dto.rejectedRules().size,
            now, now + STARTUP_WINDOW_MS))
        poke(context)
    }

    /** Starts the in-process driver that retries [step] every 2s until it reports done. */
    fun poke(context: Context) {
        val app = context.applicationContext
        if (!autoDrive) return
        // At most one driver runs; a poke while it is active only relies on it.
        synchronized(driverLock) {
            again = true
            if (driver?.isActive == true) return
            driver = scope.launch {
                while (isActive) {
                    again = false
                    // An exception from step counts as not done, so it is retried two seconds later.
                    if (runCatching { step(app) }.getOrDefault(false) &&
                        synchronized(driverLock) { (!again).also { if (it) driver = null } }) break
                    delay(2_000)
                }
            }
        }
    }

    /**
     * Returns true when the driver may stop: nothing is left to send for the
     * signed-in account, or the ACK has been confirmed.
     */
    suspend fun step(context: Context): Boolean = mutex.withLock {
        // Nothing stored means nothing to send, so the driver stops.
        val p = load(context) ?: return@withLock true
        val now = System.currentTimeMillis()
        val session = SessionManager.getSession(context)
        if (session == null || !session.userId.equals(p.owner, ignoreCase = true)) {
            // Never emit for another account; drop the ACK an hour past its deadline.
            if (now > p.deadline + 60L * 60_000L) clearIfStill(context, p)
            return@withLock true
        }

        val stored = WebFilterController.storedRules(context)
        // Stored rules no longer at this version make the ACK obsolete; it is dropped unsent.
        if (stored == null || stored.version != p.version) {
            clearIfStill(context, p)
            return@withLock true
        }

        // Epoch is read before the status check and compared again before sending, so a change
        // between the two is detected.
        val epoch = WebFilterRuntime.sessionEpoch.get()
        val s = WebProtectionMonitor.check(context)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val tunGone = !WebFilterRuntime.tunnel.value.running &&
            !WebProtectionMonitor.ownVpnPresent(cm)
        when (val d = decide(p, s, tunGone, now)) {
            is Step.Wait -> return@withLock false
            is Step.Send -> {
                // Epoch plus session identity: a wake that observed one account
                // cannot emit after another account has logged in.
                if (WebFilterRuntime.sessionEpoch.get() != epoch ||
                    SessionManager.getSession(context) != session) return@withLock false
                // Report the observed protection state alongside the stage.
                val body = WebAckBody(
                    d.stage,
                    d.code,
                    WebAckReported(
                        p.version,
                        p.version,
                        WebFilterRuntime.tunnel.value.running,
                        WebFilterPrefs.consentKnown(context),
                        d.stage == "applied" && p.enabled,
                        s.state.wire,
                        p.rejected,
                        lockdown = s.lockdown,
                    ),
                )
                val resp = try {
                    val api = WebFilterApi.factory()
                    val b = WebFilterApi.bearer(session.token)
                    api.ack(b, p.commandId, body)
                } catch (ce: CancellationException) { throw ce }
                catch (_: Exception) { return@withLock false }
                // A 4xx will not recover, so it is dropped like a success.
                // Other non-2xx → retry.
                if (!resp.isSuccessful && resp.code() !in 400..499) return@withLock false
                clearIfStill(context, p)
                // If begin() stored a different command meanwhile, clearIfStill leaves it and the
                // driver keeps going.
                return@withLock load(context) == null
            }
        }
    }

    /**
     * Pure decision: what to report for [p] given the observed protection status.
     */
    fun decide(p: Pending, s: ProtectionStatus, tunGone: Boolean, now: Long): Step {
        // A rejected rule count is an apply failure regardless of the toggle.
        if (p.rejected > 0) return Step.Send("failed", "apply_failed")
        // The deadline itself already counts as expired.
        val expired = now >= p.deadline
        if (!p.enabled) {
            // OFF: confirm the tunnel is really down; fail only after expiry.
            if (tunGone) return Step.Send("applied", null)
            return if (expired) Step.Send("failed", "apply_failed") else Step.Wait
        }
        return when (s.state) {
            // Only proof from at or after the apply start counts.
            ProtectionState.PROTECTED ->
                if (s.checkedAt >= p.startedAt) Step.Send("applied", null) else Step.Wait
            ProtectionState.NOT_SET_UP -> Step.Send("failed", "vpn_permission_missing")
            ProtectionState.REVOKED -> Step.Send("failed", "vpn_revoked")
            ProtectionState.OTHER_VPN -> Step.Send("failed", "other_vpn_active")
            ProtectionState.PRIVATE_DNS_BYPASS -> Step.Send("failed", "private_dns_bypass")
            // Lockdown blocking traffic fails now; otherwise fail only once the
            // deadline passes.
            ProtectionState.UNCONFIRMED ->
                if (s.detail == "lockdown_blocks_traffic" || expired) {
                    Step.Send("failed", "apply_failed")
                } else Step.Wait
            else -> if (expired) Step.Send("failed", "apply_failed") else Step.Wait
        }
    }

    /** Drop the pending ACK without sending it. */
    fun clear(context: Context): Boolean = save(context, null)
}
