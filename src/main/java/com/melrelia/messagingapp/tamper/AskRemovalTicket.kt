package com.melrelia.messagingapp.tamper

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrelia.messagingapp.utils.SessionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class AskRemovalTicket(
    private val onChanged: () -> Unit,
    private val context: Context,
    private val session: SessionManager.Session,
    private val requestState: MutableState<RemovalRequest?>,
    private val loadedState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val pinState: MutableState<String>,
) {
    /**
     * Sends a removal request off the main thread, writes the outcome into the shared Compose
     * state through applyResult, and then notifies the caller.
     */
    suspend operator fun invoke(ticket: Long) {
        val result = withContext(Dispatchers.IO) { AskRemovalResult(context, session)() }
        // The request runs on Dispatchers.IO, and withContext returns to the caller's dispatcher
        // before applyResult writes the Compose state.
        applyResult(
            requestState,
            loadedState,
            errorState,
            context,
            pinState,
            ticket,
            result,
            "No connection. Your request was not sent.",
        )
        // onChanged fires whatever the result was, once applyResult has updated the state.
        onChanged()
    }
}
