package com.melrelia.messagingapp.tamper

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Applies a removal call's [result] to the dialog state, unless the overlay moved on from
 * [ticket] meanwhile. [offline] is the message shown when the server could not be reached.
 */
internal fun applyResult(
    requestState: MutableState<RemovalRequest?>,
    loadedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    context: Context,
    pinState: MutableState<String>,
    ticket: Long,
    result: RemovalRequests.Result,
    offline: String,
) {
    if (TamperOverlay.ticket() != ticket) return
    when (result) {
        is RemovalRequests.Result.Ok -> {
            requestState.value = result.request
            loadedState.value = true
        }
        is RemovalRequests.Result.Refused -> errorState.value = result.message
        RemovalRequests.Result.Offline -> errorState.value = offline
        // The session changed, so the dialog closes.
        RemovalRequests.Result.Stale -> closeRemovalDialog(context, pinState)
    }
}

/** Clears the typed PIN and dismisses the overlay. */
internal fun closeRemovalDialog(context: Context, pinState: MutableState<String>) {
    pinState.value = ""
    TamperOverlay.dismiss(context)
}
