package com.melrelia.messagingapp.extratime

import android.content.Context
import android.os.SystemClock
import com.melrelia.messagingapp.services.AppBlockerService
import com.melrelia.messagingapp.services.RestrictionEnforcer
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.TrustedClock
import com.melrelia.messagingapp.vpn.WebFilterRuntime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.asStateFlow

/**
 * The child-side orchestrator. The server decides grants; this installs them
 * into local enforcement and reports back what actually happened.
 *
 * Delivery is reported only after the grants have been installed and the
 * relevant enforcement path has been checked, never from the network response
 * alone.
 */
object ExtraTimeSync {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var job: Job? = null

    // `job` alone cannot absorb a second trigger that arrives while the
    // running coroutine is finishing. A trigger in that window is recorded
    // here instead of spawning a second refresher, and the loop below turns
    // it into one more pass itself.
    @Volatile private var again = false

    /**
     * Explicitly asynchronous: the network work may outlive the caller that
     * asked for it. At most one refresher runs at a time — a second trigger
     * only asks it to go round once more, so two passes never write the
     * installed state concurrently.
     */
    fun trigger(context: Context) {
        // Only the application context is kept, because the launched work may outlive the caller.
        val application = context.applicationContext
        synchronized(this) {
            val current = job
            if (current?.isActive == true) {
                again = true
                return
            }
            job = scope.launch {
                do {
                    // Cleared before the pass, not after, so a trigger that lands while refresh is
                    // running sets it again and earns one more iteration.
                    again = false
                    // A pass that throws does not end the loop, so a trigger recorded during a failed
                    // pass still gets its own pass.
                    runCatching { refresh(application) }
                } while (synchronized(this@ExtraTimeSync) { again.also { if (!it) job = null } })
            }
        }
    }

    /**
     * One reconciliation with the server.
     *
     * The session is validated twice: once before the request and once after
     * the response, because a user can sign out and another can sign in while
     * the call is in flight.
     */
    suspend fun refresh(context: Context): ExtraTimeMineDto? {
        val session = SessionManager.getSession(context) ?: return null
        // A monotonic timestamp taken before the call, so a wall-clock change mid-request cannot
        // skew the calibration bracket.
        val requestStart = SystemClock.elapsedRealtime()
        val mine = try {
            val response = api().mine(ExtraTimeApi.bearer(session.token))
            // A non-2xx response or an empty body ends the pass, with no clock calibration and
            // nothing applied.
            if (response.isSuccessful) response.body() else null
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation must propagate; the generic catch below would otherwise turn
            // it into an ordinary null result.
            throw cancelled
        } catch (_: Exception) {
            null
        } ?: return null

        // The server's transport time, bracketed by the local request times,
        // calibrates the trusted clock.
        TrustedClock.onServerTime(context, mine.server_time, requestStart, SystemClock.elapsedRealtime())

        // Raced with sign-out or account switch → this snapshot belongs to a
        // different session and must not be applied.
        if (SessionManager.getSession(context) != session) return null

        apply(context, session.userId, mine)
        return mine
    }

    /** Installs granted time locally, notifies the child of decisions, and acknowledges delivery. */
    suspend fun apply(context: Context, owner: String, mine: ExtraTimeMineDto) {
        AppBlockManager.initialize(context, owner)

        // Grant clocks are evaluated against the trusted clock.
        val nowWall = TrustedClock.now(context)
        val boots = AppBlockManager.bootCount(context)
        // Keyed by id so each incoming grant is installed with its already-installed local
        // counterpart, if any.
        val previous = AppBlockManager.state.value.grants.associateBy { it.id }

        // Grants for which install returns null are dropped and never reach installGrants.
        val installed = mine.grants.mapNotNull { dto ->
            val local = ExtraTimeRules.install(dto, mine.server_time, nowWall, previous[dto.id], boots)
            local
        }
        val accepted = AppBlockManager.installGrants(owner, installed)

        // Diff against what we knew before this merge so a decision is never
        // announced twice and a cold install is never treated as news.
        val knownBefore = _child.value.takeIf { it.loaded && it.owner == owner }?.requests
            ?.associate { it.id to it.state }

        // Enforcement is already installed. What follows is notification only.
        _child.value = ChildExtraTimeState(mine.settings, mine.requests, true, owner)
        // Only a pending-to-decided transition is announced. With no prior state for this owner,
        // knownBefore is null and nothing is posted.
        mine.requests
            .filter { knownBefore?.get(it.id) == "pending" && it.state in setOf("approved", "declined") }
            .forEach { req ->
                val grant = installed.find { it.id == req.grant?.id }
                // The grant is null when the request carries none or its grant was not installed,
                // and childMessage receives it that way.
                ExtraTimeRules.childMessage(req, grant, nowWall)
                    ?.let { ChildExtraTimeNotice.post(context, req.id, it) }
            }

        // A newly granted minute whose target is currently on screen must
        // unblock now, not at the child's next interaction, so the device
        // lock is reconciled explicitly on the main thread.
        withContext(Dispatchers.Main) { RestrictionEnforcer.reconcileDeviceLock(context) }

        for (dto in mine.grants) {
            // Grants that installGrants did not accept are never acknowledged.
            if (dto.id !in accepted) continue
            // Terminal deliveries are never acknowledged again.
            if (dto.delivery == "applied" || dto.delivery == "failed") continue
            // Website and category grants are enforced by the VPN tunnel; every other scope relies
            // on the app blocker service.
            val web = dto.scope == "website" || dto.scope == "web_category"
            val (stage, code) = if (web) {
                val vpnRunning = WebFilterRuntime.tunnel.value.running
                if (vpnRunning) "applied" to null else "failed" to "enforcement_unavailable"
            } else {
                if (AppBlockerService.enforcementRunning()) "applied" to null
                else "failed" to "enforcement_unavailable"
            }
            ack(context, owner, dto.id, stage, code)
        }
    }

    private suspend fun ack(context: Context, owner: String, id: String, stage: String, code: String?) {
        // The ack is sent under whichever session is current now. If the user changed since the
        // grants were installed, it is skipped rather than sent with another account's token for
        // this owner's grant.
        val session = SessionManager.getSession(context) ?: return
        if (session.userId != owner) return
        try {
            api().ack(ExtraTimeApi.bearer(session.token), id, ExtraTimeAckBody(stage, code))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Best-effort: the grant is already installed, so a lost ack is
            // not retried here.
            return
        }
    }

    /**
     * Asks the child's guardian. Returns the pending request on success so
     * the screen can replace its button immediately; the server remains the
     * only source of request and grant state.
     */
    suspend fun request(
        context: Context,
        subject: RequestSubject,
        minutes: Int,
        reason: String?,
        clientId: String = UUID.randomUUID().toString(),
        expectedSession: SessionManager.Session? = null,
    ): SendResult {
        val session = SessionManager.getSession(context)
            ?: return SendResult.Refused("Sign in to ask your guardian.")
        // Lets a screen bind the request to the session it was opened under.
        if (expectedSession != null && session != expectedSession) {
            return SendResult.Refused("Your account changed. Reopen the blocked website details.")
        }
        val body = ExtraTimeCreateBody(clientId, subject.kind, subject.target(), minutes, reason, subject.blockingReasons)
        val response = try {
            api().create(
                ExtraTimeApi.bearer(session.token),
                body,
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Network failures are reported as offline rather than as a
            // refused request.
            return SendResult.Offline
        }
        // Repeat the session check immediately around the state mutation. The
        // suspension above deliberately stays outside this monitor; the check
        // keeps a response from an old session out of the new account's state.
        synchronized(SessionManager) {
            // The check and the state write happen under the same monitor, so a sign-out cannot
            // slip in between them.
            if (SessionManager.getSession(context) != session) {
                return SendResult.Refused("Your account changed. Reopen the blocked website details.")
            }
            val dto = response.body()
            if (!response.isSuccessful || dto == null) {
                val error = ExtraTimeApi.errorOf(response)
                return SendResult.Refused(error?.error ?: "Your request could not be sent.", error?.retry_after_seconds)
            }
            // A malformed or hostile success body is still untrusted input.
            // Never merge a claim into a different owner's child state.
            if (!dto.child_id.equals(session.userId, ignoreCase = true)) {
                return SendResult.Refused("The request did not match this account.")
            }
            // State that belongs to another owner is replaced rather than merged.
            val active = _child.value.takeIf { it.owner == session.userId }
                ?: ChildExtraTimeState(owner = session.userId)
            // The new request goes first and replaces any entry with the same id, so it is never
            // listed twice.
            _child.value = active.copy(requests = listOf(dto) + active.requests.filter { it.id != dto.id })
            return SendResult.Sent(dto)
        }
    }

    suspend fun cancel(context: Context, requestId: String) {
        val session = SessionManager.getSession(context) ?: return
        try {
            api().cancel(ExtraTimeApi.bearer(session.token), requestId)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return
        }
        // Runs only after a successful cancel call, so the local state comes from the server.
        refresh(context)
    }

    /** Latest known request for the subject, if the current state belongs to [owner]. */
    fun latestFor(subject: RequestSubject?, owner: String? = null): ExtraTimeRequestDto? {
        if (subject == null) return null
        // A screen bound to a different account sees no request.
        if (owner != null && _child.value.owner != owner) return null
        // This is the first match in list order. Locally sent requests are prepended, so they win.
        return _child.value.requests.firstOrNull {
            it.kind == subject.kind && it.target?.pkg == subject.packageName &&
                it.target?.category_id == subject.categoryId && it.target?.domain == subject.domain
        }
    }

    /** The locally installed grant for a request's granted time, if any. */
    fun grantFor(dto: ExtraTimeRequestDto?): ActiveGrant? {
        val id = dto?.grant?.id ?: return null
        return AppBlockManager.state.value.grants.firstOrNull { it.id == id }
    }

    fun clearSession() {
        // Drops the previous account's requests so none are shown under the next sign-in.
        _child.value = ChildExtraTimeState()
    }

    sealed interface SendResult {
        data class Sent(val request: ExtraTimeRequestDto) : SendResult
        data class Refused(val message: String, val retryAfterSeconds: Int? = null) : SendResult
        /** The request could not reach the server. */
        data object Offline : SendResult
    }

    /** Injectable for tests; defaults to the shared transport. */
    @Volatile var api: () -> ExtraTimeApi = { ExtraTimeApi.create() }

    private val _child = kotlinx.coroutines.flow.MutableStateFlow(ChildExtraTimeState())
    val child: kotlinx.coroutines.flow.StateFlow<ChildExtraTimeState> = _child.asStateFlow()
}
