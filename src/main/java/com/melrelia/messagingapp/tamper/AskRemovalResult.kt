/*
 * Wraps one RemovalRequests.ask call with a stored context and session, so the call can be made
 * later.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context

import com.melrelia.messagingapp.utils.SessionManager

internal class AskRemovalResult(
    private val context: Context,
    private val session: SessionManager.Session,
) {
    suspend operator fun invoke(): RemovalRequests.Result =
        RemovalRequests.ask(context, session)
}
