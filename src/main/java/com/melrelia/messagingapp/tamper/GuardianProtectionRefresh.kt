package com.melrelia.messagingapp.tamper

import android.content.Context

import com.melrelia.messagingapp.utils.SessionManager

/** Refreshes the protection state for the session's user. */
internal suspend fun refreshGuardianProtection(
    context: Context,
    session: SessionManager.Session,
) {
    // The application context keeps this suspending call from holding the caller's Context.
    GuardianProtection.refresh(context.applicationContext, session.userId, false)
}
