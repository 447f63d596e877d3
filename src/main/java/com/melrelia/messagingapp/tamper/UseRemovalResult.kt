/*
 * Binds everything RemovalRequests.use needs (context, session, policy, the request and its
 * ticket), so the call can be made later as one suspend invocation.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context

import com.melrelia.messagingapp.utils.SessionManager

internal class UseRemovalResult(
    private val context: Context,
    private val session: SessionManager.Session,
    private val policy: ProtectionPolicy,
    private val request: RemovalRequest,
    private val ticket: Long,
) {
    suspend operator fun invoke(): RemovalRequests.Result =
        RemovalRequests.use(context, session, policy, request, ticket)
}
