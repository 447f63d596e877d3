/*
 * Sends a removal request through RemovalRequests on the IO dispatcher, then passes the result to
 * applyResult with a message shown when offline.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sendRequest(
    onChanged: () -> Unit,
    context: Context,
    session: SessionManager.Session,
    requestState: MutableState<RemovalRequest?>,
    loadedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    pinState: MutableState<String>,
    stepState: MutableState<RemovalStep>,
    ticket: Long,
) {
    val result = withContext(Dispatchers.IO) {
        RemovalRequests.ask(context, session)
    }
    applyResult(
        requestState, loadedState, errorState, context, pinState, ticket, result,
        "No connection. Your request was not sent. Try again when you are online.",
    )
    // A stale ticket, meaning TamperOverlay's ticket changed during the call, or any non-Ok result
    // leaves the step unchanged and skips onChanged.
    if (TamperOverlay.ticket() == ticket && result is RemovalRequests.Result.Ok) {
        stepState.value = RemovalStep.Request
        onChanged()
    }
}
