package com.melrelia.messagingapp.extratime

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles Approve and Decline straight from the notification,
 * without opening the app, via goAsync().
 *
 * Whatever happens here, the notification always resolves one way or
 * another: approved, declined, or "try again".
 */
class ExtraTimeActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // This action and each missing or malformed extra below return without touching the
        // notification, which stays as it was.
        if (intent.action != ACTION) return
        val app = context.applicationContext
        // The request id and decision key must both match UUID_RE before they reach decide.
        val requestId = intent.getStringExtra("request_id")
            ?.takeIf { GuardianExtraTime.UUID_RE.matches(it) } ?: return
        val ownerId = intent.getStringExtra("owner_id") ?: return
        val decision = intent.getStringExtra("decision")
            ?.takeIf { it == "approve" || it == "decline" } ?: return
        val decisionKey = intent.getStringExtra("decision_key")
            ?.takeIf { GuardianExtraTime.UUID_RE.matches(it) } ?: return

        val minutes = intent.getIntExtra("minutes", 0)
        // Out-of-range minutes become null, not clamped. An absent extra reads as 0 and also gives
        // null, and 300 gives null, while 30 stays 30.
        val approveMinutes = minutes.takeIf { it in 1..240 }

        // goAsync keeps the broadcast alive after onReceive returns so the network call can
        // complete. The finally block always calls finish, even if decide or the notification
        // update throws; otherwise the broadcast is never released.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // What the notification is about, needed to redraw it if
                // the decision turns out to have already been handled.
                val current = ExtraTimeRequestDto(
                    id = requestId,
                    child_id = "",
                    kind = "",
                    scope = null,
                    target = null,
                    reason = null,
                    requested_minutes = approveMinutes ?: 0,
                    state = "",
                    created_at = null,
                    decided_at = null,
                    expires_at = null,
                )
                // Each outcome ends in one notification action: redraw as resolved, cancel, or a
                // retry fallback.
                when (val result = GuardianExtraTime.decide(
                    app, ownerId, requestId, decision, decisionKey, approveMinutes,
                )) {
                    is GuardianExtraTime.Decision.Done -> {
                        val resolved = result.request
                        val status = if (resolved.state == "approved") {
                            // A missing approved_minutes is passed as 0.
                            val what = ExtraTimeRules.approvalSentence(
                                resolved.kind,
                                resolved.target?.label.orEmpty(),
                                resolved.approved_minutes ?: 0,
                            )
                            "Approved: $what. Waiting for the phone to apply it."
                        } else {
                            "Declined"
                        }
                        GuardianExtraTime.resolved(app, resolved, status)
                    }
                    // Already decided elsewhere: not an error, just close
                    // the notification with the server's message.
                    is GuardianExtraTime.Decision.AlreadyHandled ->
                        GuardianExtraTime.resolved(app, current, result.message)
                    // Signed in as a different account: just drop the notification.
                    GuardianExtraTime.Decision.WrongAccount -> {
                        // This cancels by the "extra_time" tag and notificationId(requestId), so
                        // it only removes a notification posted under that same tag and id.
                        app.getSystemService(NotificationManager::class.java)
                            .cancel(
                                "extra_time",
                                GuardianExtraTime.notificationId(requestId),
                            )
                    }
                    // Refused by the server: offer a retry with its message.
                    is GuardianExtraTime.Decision.Refused ->
                        GuardianExtraTime.fallback(app, ownerId, requestId, result.message)
                    GuardianExtraTime.Decision.Offline ->
                        GuardianExtraTime.fallback(
                            app, ownerId, requestId,
                            "Not sent: no connection. Tap to try again.",
                        )
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION = "com.melrelia.messagingapp.EXTRA_TIME_DECISION"
    }
}
