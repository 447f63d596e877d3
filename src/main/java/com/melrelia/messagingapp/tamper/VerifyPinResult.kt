/*
 * Holds the inputs for one PinApproval.verify call, namely the entered PIN, policy and ticket, and
 * returns that call's nullable string when invoked.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context

import com.melrelia.messagingapp.utils.SessionManager

private class VerifyPinResult(
    private val context: Context,
    private val session: SessionManager.Session,
    private val policy: ProtectionPolicy,
    private val entered: String,
    private val ticket: Long,
) {
    suspend operator fun invoke(): String? =
        PinApproval.verify(context, session, policy, entered, ticket)
}
