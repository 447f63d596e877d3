/*
 * Handles the approve or decline choice sent from a protection request notification. The intent
 * extras are checked first, then GuardianProtection.decide runs on an IO coroutine. The returned
 * Decision chooses whether the request notification is resolved with the result, resolved with a
 * message, or cancelled. goAsync keeps the broadcast alive until the coroutine's finally block
 * calls finish.
 */
package com.melrelia.messagingapp.tamper

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the parent's notification-shade decision (approve or
 * decline) and sends it in the background, then updates the
 * request notification with the outcome.
 */
class ProtectionRequestActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val appContext = context.applicationContext
        // Both the request and child ids must match GuardianProtection.UUID_RE. Any missing or
        // non-matching extra returns before goAsync, so nothing is sent and no notification
        // changes.
        val requestId = intent.getStringExtra("request_id")
            ?.takeIf { GuardianProtection.UUID_RE.matches(it) }
            ?: return
        val childId = intent.getStringExtra("child_id")
            ?.takeIf { GuardianProtection.UUID_RE.matches(it) }
            ?: return
        // owner_id is only checked for presence, not format.
        val userId = intent.getStringExtra("owner_id") ?: return
        // Only the exact strings "approve" and "decline" pass, so "Approve" is dropped.
        val decision = intent.getStringExtra("decision")
            ?.takeIf { it == "approve" || it == "decline" }
            ?: return

        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A minimal request built from the two ids, used by the branches where decide
                // returns no full request.
                val brief = RemovalRequest(requestId, childId)
                when (val result = GuardianProtection.decide(
                    appContext,
                    userId,
                    childId,
                    requestId,
                    decision,
                )) {
                    is GuardianProtection.Decision.Done -> {
                        // Done is the only branch that uses the returned request. Its child_name
                        // falls back to "your child" when null.
                        GuardianProtection.resolveRequest(
                            appContext,
                            result.request.child_name ?: "your child",
                            result.request,
                        )
                        GuardianProtection.refresh(appContext, userId, false)
                    }
                    is GuardianProtection.Decision.AlreadyHandled ->
                        GuardianProtection.resolveRequest(
                            appContext,
                            "your child",
                            brief,
                            result.message,
                        )
                    // The tag "protection" and the id derived from requestId must match the ones
                    // the notification was posted with, or cancel removes nothing.
                    GuardianProtection.Decision.WrongAccount -> {
                        // Decision belongs to another account: just drop the notification.
                        appContext.getSystemService(NotificationManager::class.java)
                            .cancel(
                                "protection",
                                GuardianProtection.requestNotificationId(requestId),
                            )
                    }
                    is GuardianProtection.Decision.Refused ->
                        GuardianProtection.resolveRequest(
                            appContext,
                            "your child",
                            brief,
                            "${result.message} Open FamSafe to review.",
                        )
                    GuardianProtection.Decision.Offline ->
                        GuardianProtection.resolveRequest(
                            appContext,
                            "your child",
                            brief,
                            "Not sent: no connection. Open FamSafe to answer.",
                        )
                }
            } finally {
                // Called in finally so the broadcast is released even if decide or a notification
                // update throws.
                pending.finish()
            }
        }
    }

    companion object {
        /**
         * onReceive ignores any intent whose action differs from this string.
         */
        const val ACTION = "com.melrelia.messagingapp.PROTECTION_REQUEST_DECISION"
    }
}
