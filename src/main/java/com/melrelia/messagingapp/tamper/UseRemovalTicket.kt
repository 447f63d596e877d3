/*
 * Applies an approved removal request on the IO dispatcher and maps the result onto shared Compose
 * state. Ok stores the returned request and moves the step to Done. Stale sets an error only while
 * the overlay is still on this ticket. Any other result goes to applyResult with a hint to retry
 * before the approval expires.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrelia.messagingapp.utils.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class UseRemovalTicket(
    private val onChanged: () -> Unit,
    private val context: Context,
    private val session: SessionManager.Session,
    private val policy: ProtectionPolicy,
    private val current: RemovalRequest,
    private val requestState: MutableState<RemovalRequest?>,
    private val stepState: MutableState<RemovalStep>,
    private val errorState: MutableState<String?>,
    private val loadedState: MutableState<Boolean>,
    private val pinState: MutableState<String>,
) {
    suspend operator fun invoke(ticket: Long) {
        // The request is the one held since construction, and the ticket comes from this call.
        when (val result = withContext(Dispatchers.IO) { UseRemovalResult(context, session, policy, current, ticket)() }) {
            is RemovalRequests.Result.Ok -> {
                requestState.value = result.request
                // Only Ok moves the step forward. Stale and the other results leave stepState as
                // it was.
                stepState.value = RemovalStep.Done
                // onChanged fires only on success here, whereas AskRemovalTicket calls it after
                // every result.
                onChanged()
            }
            // Only report the stale approval while the overlay is still on the same ticket.
            RemovalRequests.Result.Stale ->
                if (TamperOverlay.ticket() == ticket) errorState.value = "The approval could not be applied because something changed. Ask again."
            else -> applyResult(
                requestState,
                loadedState,
                errorState,
                context,
                pinState,
                ticket,
                result,
                "No connection. The approval has not been used; try again before it expires.",
            )
        }
    }
}
