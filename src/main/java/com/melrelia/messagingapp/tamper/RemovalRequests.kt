package com.melrelia.messagingapp.tamper

import android.content.Context
import android.os.Build
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.SessionManager.Session
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.Response

/**
 * Bridge between the child's removal UI and the TamperOverlay cover:
 *
 *  - fetch: read the child's current request state;
 *  - ask: create a request for the signed-in child;
 *  - cancel: withdraw a request;
 *  - use: spend an approval for the current policy version, then grant one
 *         local modification pass.
 */
object RemovalRequests {

    sealed interface Result {
        /** [request] is null when the child has no waiting request. */
        data class Ok(val request: RemovalRequest?) : Result
        data class Refused(val message: String, val code: Int) : Result
        /** The call failed before a response could be read. */
        data object Offline : Result
        /** The session changed meanwhile, or the approval could not be applied. */
        data object Stale : Result
    }

    /** Supplies the protection API; replaceable. */
    @Volatile
    var api: () -> ProtectionApi = { ProtectionApi.create() }

    /** Counter bumped by [signal]. */
    val signals = MutableStateFlow(0L)

    /** Bumps [signals] so observers refresh. */
    fun signal() { signals.value = signals.value + 1 }

    /** Fixed strings only. The body is never parsed for display text. */
    private fun message(code: Int, fallback: String): String = when (code) {
        401 -> "Your sign-in expired. Open FamSafe and sign in again."
        403 -> "This account cannot do that."
        // A 409 means something different for each call, so each caller passes its own text.
        409 -> fallback
        404 -> "That request is no longer available."
        429 -> "Please wait a minute before asking again."
        else -> "FamSafe could not reach the server ($code). Try again."
    }

    private suspend fun call(
        context: Context,
        session: Session,
        conflict: String,
        block: suspend (ProtectionApi, String) -> Response<RemovalEnvelope>,
    ): Result {
        val response = try {
            block(api(), ProtectionApi.bearer(session.token))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, instead of being reported as
            // Offline by the catch-all below.
            throw e
        } catch (_: Exception) {
            return Result.Offline
        }
        // The session is read again after the call, so a reply that arrives after sign-out or an
        // account switch is dropped as Stale.
        if (SessionManager.getSession(context) != session) return Result.Stale
        return if (response.isSuccessful) {
            Result.Ok(response.body()?.request)
        } else {
            Result.Refused(message(response.code(), conflict), response.code())
        }
    }

    suspend fun fetch(context: Context, session: Session): Result =
        call(context, session, "Request status unavailable.") { p, t -> p.request(t, session.userId) }

    suspend fun ask(context: Context, session: Session): Result =
        call(context, session, "Uninstall protection is not on, so no approval is needed.") { p, t ->
            val model = listOf(Build.MANUFACTURER, Build.MODEL)
                .filter { !it.isNullOrBlank() }
                .joinToString(" ")
                .take(60)
                .ifBlank { null }
            // For example, a blank manufacturer and model "X1" sends "X1". The text is capped at
            // 60 characters, and null is sent when both parts are blank.
            p.ask(t, session.userId, RemovalAsk(model))
        }

    suspend fun cancel(context: Context, session: Session, id: String): Result =
        call(context, session, "This request was already answered.") { p, t ->
            p.cancel(t, session.userId, id)
        }

    /** The child's current request, as the removal dialog loads it. */
    suspend fun loadLatest(context: Context, session: Session): Result = fetch(context, session)

    /** Asks the guardians for permission to remove protection. */
    suspend fun request(context: Context, session: Session): Result = ask(context, session)

    /** Withdraws [request]. */
    suspend fun withdraw(context: Context, session: Session, request: RemovalRequest): Result =
        cancel(context, session, request.id)

    /** [use] under the overlay's current ticket; a stale or refused use is [UseResult.Refused]. */
    suspend fun use(
        context: Context,
        session: Session,
        policy: ProtectionPolicy,
        request: RemovalRequest,
    ): UseResult = when (use(context, session, policy, request, TamperOverlay.ticket())) {
        is Result.Ok -> UseResult.Enabled
        Result.Offline -> UseResult.Offline
        else -> UseResult.Refused
    }

    /** Checks a guardian's one-time PIN through [PinApproval] under the overlay's current ticket. */
    suspend fun verifyPin(
        context: Context,
        session: Session,
        policy: ProtectionPolicy,
        pin: String,
    ): UseResult = when (PinApproval.verify(context, session, policy, pin, TamperOverlay.ticket())) {
        null -> UseResult.Enabled
        PinApproval.OFFLINE -> UseResult.Offline
        else -> UseResult.Refused
    }

    /**
     * Spend one approval on the server, then grant the local pass through
     * [TamperOverlay.commit]. A changed session yields [Result.Stale].
     */
    suspend fun use(
        context: Context,
        session: Session,
        policy: ProtectionPolicy,
        request: RemovalRequest,
        ticket: Long,
    ): Result {
        // Only an approval for the current policy version can be spent.
        if (request.state != "approved" || request.policy_version != policy.version) {
            // This is refused locally with no network call, using 409 to match a server conflict.
            return Result.Refused("This approval no longer applies. Ask again.", 409)
        }
        val response = try {
            api().consume(
                ProtectionApi.bearer(session.token),
                session.userId,
                request.id,
                RemovalConsume(policy.version),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown for the same reason as in call.
            throw e
        } catch (_: Exception) {
            return Result.Offline
        }
        // The check runs before the local grant, so a pass is never granted for a session that is
        // no longer signed in.
        if (SessionManager.getSession(context) != session) return Result.Stale
        if (!response.isSuccessful) {
            return Result.Refused(
                message(response.code(), "This approval expired or was already used. Ask again."),
                response.code(),
            )
        }
        val result = response.body()
        // A 2xx reply with no body, no success, or another policy version grants nothing.
        if (result == null || !result.success || result.policy_version != policy.version) {
            return Result.Stale
        }
        // The grant is made only if the overlay still accepts this ticket.
        val minted = TamperOverlay.commit(ticket) {
            TamperProtection.grantModification(context, session.userId, policy.version, session)
        }
        // By this point the server has already spent the approval.
        if (!minted) return Result.Stale
        // The returned state is set locally and not fetched again.
        return Result.Ok(request.copy(state = "consumed"))
    }
}
