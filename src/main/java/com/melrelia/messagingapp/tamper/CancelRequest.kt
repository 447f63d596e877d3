/*
 * Asks RemovalRequests to cancel the current request off the main thread, then passes the result
 * and an offline message to applyResult before calling onChanged.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun cancelRequest(
    onChanged: () -> Unit,
    context: Context,
    session: SessionManager.Session,
    current: RemovalRequest,
    requestState: MutableState<RemovalRequest?>,
    loadedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    pinState: MutableState<String>,
    ticket: Long,
) {
    val result = withContext(Dispatchers.IO) {
        RemovalRequests.cancel(context, session, current.id)
    }
    applyResult(
        requestState, loadedState, errorState, context, pinState, ticket, result,
        "No connection. The request is still waiting.",
    )
    // onChanged runs after every cancel, unlike sendRequest, which calls it only for an Ok result
    // with a current ticket.
    onChanged()
}
