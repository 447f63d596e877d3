/*
 * Fetches removal requests for the child's session, passing context and session through unchanged.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context

import com.melrelia.messagingapp.utils.SessionManager

private suspend fun fetchChildRemovalRequests(context: Context, session: SessionManager.Session): RemovalRequests.Result =
    RemovalRequests.fetch(context, session)
