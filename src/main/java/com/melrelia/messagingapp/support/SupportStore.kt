/*
 * Keeps one account's support tickets in a StateFlow and runs every support request through the
 * shared guard call(). call() reads the session before the request, re-reads it afterwards, and
 * passes the response to an onOk callback only when the session is unchanged. The callbacks first
 * run ensureOwner(), which wipes state left by another account, and then merge the returned
 * tickets. Realtime ticket ids go out on the changed flow, and clear() resets everything.
 */
package com.melrelia.messagingapp.support

import android.content.Context
import com.melrelia.messagingapp.utils.SessionManager
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import retrofit2.Response

/**
 * Per-account in-memory mirror of support tickets.
 *
 * Every network continuation re-validates ownership against the *session this
 * request started from*, and state is keyed by the acting account, so a
 * response is never applied across accounts.
 */
object SupportStore {

    /**
     * Every update swaps in a new SupportState (usually through copy), so collectors always see a
     * complete snapshot.
     */
    private val _state = MutableStateFlow(SupportState())
    val state: StateFlow<SupportState> = _state
    /**
     * With 16 extra buffer slots, tryEmit succeeds until 16 values are waiting for slow
     * collectors. After that it returns false and the id is dropped. With no collectors the value
     * is simply discarded.
     */
    private val _changed = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val changed: SharedFlow<String> = _changed

    @Volatile var api: () -> SupportApi = { SupportApi.create() }

    /**
     * Only INVALID uses serverText, and blank or null text falls back to the generic hint.
     */
    fun message(error: SupportError, serverText: String? = null): String = when (error) {
        // Surface a server-provided reason when present, generic guidance otherwise.
        SupportError.INVALID -> serverText?.takeIf { it.isNotBlank() } ?: "Please check the highlighted fields."
        SupportError.RATE_LIMITED -> "You've submitted several tickets recently. Please wait a few minutes before submitting another."
        SupportError.SIGNED_OUT -> "Your session has ended. Sign in again to contact support — your draft is kept."
        SupportError.FORBIDDEN -> "Access denied: You do not have permission to view this ticket."
        SupportError.NOT_FOUND -> "Ticket not found."
        SupportError.UNAVAILABLE -> "Support is temporarily unavailable. Nothing you wrote is lost — please try again."
        SupportError.STALE -> "You switched accounts."
    }

    /**
     * Only the status code decides the result, and body is not read. For example, 422 gives
     * INVALID, while 500 or any unlisted code gives UNAVAILABLE.
     */
    fun classify(code: Int, body: String?): SupportError = when (code) {
        400, 422 -> SupportError.INVALID
        429 -> SupportError.RATE_LIMITED
        401 -> SupportError.SIGNED_OUT
        403 -> SupportError.FORBIDDEN
        404 -> SupportError.NOT_FOUND
        else -> SupportError.UNAVAILABLE
    }

    /**
     * Any failure to read the error body or parse it as JSON yields null. A missing "error" key
     * gives blank text, which message() replaces with its default.
     */
    private fun errorText(r: Response<*>): String? =
        runCatching { r.errorBody()?.string() }.getOrNull()
            ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }

    /** Network + ownership guard shared by all support calls. */
    private suspend fun <T> call(
        context: Context,
        auth: Boolean,
        block: suspend (SupportApi, String) -> Response<T>,
        onOk: (SessionManager.Session?, T) -> Unit = { _, _ -> }
    ): SupportResult<T> {
        // This snapshot supplies the bearer token and is the reference for the account-switch
        // check after the request.
        val session = SessionManager.getSession(context)
        // Authenticated calls fail here without any network request when nobody is signed in.
        if (auth && session == null) return SupportResult.Failed(SupportError.SIGNED_OUT, message(SupportError.SIGNED_OUT))
        return try {
            val r = block(api(), session?.let { SupportApi.bearer(it.token) } ?: "")
            // This uses equality on the whole session, so signing out mid-request (null) also
            // counts as a switch. onOk is then skipped.
            if (auth && SessionManager.getSession(context) != session) {
                // The app switched accounts while we were in flight: a result
                // must never populate a different user's state.
                SupportResult.Failed(SupportError.STALE, message(SupportError.STALE))
            } else {
                val body = r.body()
                // A successful response with a null body takes the failure path and is classified
                // by its code.
                if (r.isSuccessful && body != null) {
                    onOk(session, body)
                    SupportResult.Ok(body)
                } else {
                    val err = errorText(r)
                    val e = classify(r.code(), err)
                    SupportResult.Failed(e, message(e, err))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic Exception catch, so coroutine cancellation propagates
            // instead of turning into UNAVAILABLE.
            throw e
        } catch (e: IOException) {
            SupportResult.Failed(SupportError.UNAVAILABLE, message(SupportError.UNAVAILABLE))
        } catch (e: Exception) {
            // Every other exception, such as a parsing failure, is reported the same way as a
            // network error.
            SupportResult.Failed(SupportError.UNAVAILABLE, message(SupportError.UNAVAILABLE))
        }
    }

    /** The store never keeps tickets that report an owner other than the acting account. */
    private fun own(owner: String?, list: List<SupportTicketDto>): List<SupportTicketDto> =
        list.filter { owner != null && it.user_id.equals(owner, ignoreCase = true) }

    /**
     * A fresh SupportState drops the previous account's tickets and unread count before the new
     * owner's data is merged in.
     */
    private fun ensureOwner(owner: String?) {
        if (_state.value.owner != owner) _state.value = SupportState(owner = owner)
    }

    /**
     * The query is trimmed and capped at 100 characters, and blank becomes null. For example, "  "
     * is sent as null. auth = false lets FAQs load while signed out.
     */
    suspend fun faqs(context: Context, query: String?, category: String?, limit: Int = 20): SupportResult<SupportFaqsDto> =
        call(context, auth = false, block = { a, _ ->
            a.faqs(query?.trim()?.take(100)?.ifEmpty { null }, category, limit)
        })

    /**
     * Replaces the list with owned tickets only. unreadCount counts user_unread == true, so the
     * values true, null and false give 1.
     */
    suspend fun refreshTickets(context: Context): SupportResult<SupportTicketListDto> =
        call(context, auth = true, block = { a, t -> a.tickets(t, 1, 100) },
            onOk = { s, r ->
                ensureOwner(s?.userId)
                val owned = own(s?.userId, r.tickets.orEmpty())
                _state.value = _state.value.copy(tickets = owned, unreadCount = owned.count { it.user_unread == true }, loaded = true)
            })

    /**
     * Sends the same request and applies the same state update as refreshTickets.
     */
    suspend fun refreshUnread(context: Context): SupportResult<SupportTicketListDto> =
        call(context, auth = true, block = { a, t -> a.tickets(t, 1, 100) },
            onOk = { s, r ->
                ensureOwner(s?.userId)
                val owned = own(s?.userId, r.tickets.orEmpty())
                _state.value = _state.value.copy(tickets = owned, unreadCount = owned.count { it.user_unread == true }, loaded = true)
            })

    /**
     * On success the returned ticket goes to the front of the list, and any older entry with the
     * same id is removed. unreadCount is left unchanged.
     */
    suspend fun create(context: Context, subject: String, category: String, priority: String, message: String, deviceInfo: Map<String, Any>?): SupportResult<SupportCreatedDto> =
        call(context, auth = true, block = { a, t ->
            a.create(t, SupportCreateBody(subject.trim(), category, priority, message.trim(), deviceInfo?.takeIf { it.isNotEmpty() }))
        }, onOk = { s, r ->
            ensureOwner(s?.userId)
            r.ticket?.let { tk ->
                _state.value = _state.value.copy(tickets = listOf(tk) + _state.value.tickets.filterNot { it.id == tk.id })
            }
        })

    /**
     * The detail only replaces a ticket already in the list, so an unknown id is not added. A
     * ticket whose user_id differs from the session user is not merged at all.
     */
    suspend fun open(context: Context, id: String): SupportResult<SupportTicketDetailDto> {
        val result = call(context, auth = true, block = { a, t -> a.ticket(t, id) },
            onOk = { s, r ->
                ensureOwner(s?.userId)
                val tk = r.ticket
                if (tk != null && tk.user_id.equals(s?.userId, true)) {
                    val merged = _state.value.tickets.map { if (it.id == tk.id) tk else it }
                    _state.value = _state.value.copy(tickets = merged, unreadCount = merged.count { it.user_unread == true })
                }
            }
        )
        // Filtering runs after call(), so a note is hidden only when is_internal is true, and a
        // null flag keeps the message.
        if (result is SupportResult.Ok) {
            val d = result.value
            // A customer thread never renders internal notes.
            return SupportResult.Ok(
                SupportTicketDetailDto(
                    ticket = d.ticket,
                    messages = d.messages.orEmpty().filter { it.is_internal != true }
                )
            )
        }
        // Failures pass through with their error and message unchanged.
        return result
    }

    /**
     * Neither reply nor setStatus updates the cached state. A caller must refresh to see the
     * effect.
     */
    suspend fun reply(context: Context, id: String, text: String): SupportResult<SupportReplyDto> =
        call(context, auth = true, block = { a, t -> a.reply(t, id, SupportReplyBody(text.trim())) })

    suspend fun setStatus(context: Context, id: String, status: String): SupportResult<SupportTicketEnvelope> =
        call(context, auth = true, block = { a, t -> a.setStatus(t, id, SupportStatusBody(status)) })

    /** Customer controls: may only resolve an *active* ticket. */
    fun canResolve(status: String) = status in setOf("open", "in_progress", "waiting_on_user")
    /**
     * Matching is exact and case-sensitive, so "Closed" is not reopenable.
     */
    fun canReopen(status: String) = status in setOf("resolved", "closed")

    /** Forwards a realtime ticket change only for the signed-in account. */
    fun onRemoteChange(context: Context, account: String?, ticketId: String?) {
        // The account must match the current user id ignoring case. A null account is ignored.
        if (account == null || !account.equals(SessionManager.getUserId(context), ignoreCase = true)) return
        // The Boolean returned by tryEmit is discarded, so a full buffer silently drops the id.
        if (ticketId != null) _changed.tryEmit(ticketId)
    }

    /** Drops every record and cancels support notifications. */
    fun clear(context: Context?) {
        // This also resets owner to the default, so the next ensureOwner() call starts from a
        // clean slate. A null context skips cancelling notifications.
        _state.value = SupportState()
        context?.let { ctx -> SupportNotifications.cancelAll(ctx) }
    }
}
