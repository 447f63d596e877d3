/*
 * Resends the pending SOS through dispatch, using the stored trigger or "button" when none is
 * recorded.
 */
package com.melrelia.messagingapp.sos

import android.content.Context
import com.melrelia.messagingapp.utils.SessionManager

private suspend fun retryPending(
    app: Context, session: SessionManager.Session, requestId: String, state: SosSenderState,
) {
    SosSender.dispatch(app, session, requestId, state.pendingTrigger ?: "button")
}
