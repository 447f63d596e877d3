/*
 * Checks the entered PIN through TamperOverlay on the IO dispatcher and clears the field; a null
 * failure means success and moves to the Done step.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun submitPin(
    onChanged: () -> Unit,
    context: Context,
    session: SessionManager.Session,
    policy: ProtectionPolicy,
    entered: String,
    pinState: MutableState<String>,
    stepState: MutableState<RemovalStep>,
    errorState: MutableState<String>,
    ticket: Long,
) {
    val failure = withContext(Dispatchers.IO) {
        TamperOverlay.checkPin(context, session, policy, entered, ticket)
    }
    pinState.value = ""
    if (failure == null) {
        stepState.value = RemovalStep.Done
        onChanged()
        return
    }
    // Unlike success, a failure text is shown only while the ticket is still current.
    if (TamperOverlay.ticket() == ticket) {
        errorState.value = failure
    }
}
