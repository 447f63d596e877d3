/*
 * Wraps RemovalRequests.fetch with a stored context and session, so the fetch runs as one suspend
 * call.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context

import com.melrelia.messagingapp.utils.SessionManager

private class FetchRemovalResult(
    private val context: Context,
    private val session: SessionManager.Session,
) {
    suspend operator fun invoke(): RemovalRequests.Result =
        RemovalRequests.fetch(context, session)
}
