package com.melrelia.messagingapp.tamper

import android.content.Context
import com.melrelia.messagingapp.utils.SessionManager

/** Result of [RemovalRequests.fetch]. */
suspend fun fetchRemovalResult(
    context: Context,
    session: SessionManager.Session
): RemovalRequests.Result = RemovalRequests.fetch(context, session)
