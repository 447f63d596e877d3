package com.melrelia.messagingapp.support

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.R
import com.melrelia.messagingapp.utils.SessionManager

/**
 * Notification seam for support replies:
 *
 *   - a reply is announced by name only when its ticket is in the
 *     signed-in account's ticket listing after a refresh;
 *   - when ownership cannot be proven, a generic prompt is posted that
 *     does not name the ticket but still deep-links by id;
 *   - nothing is posted while signed out.
 */
object SupportNotifications {

    /**
     * Android keys a channel's user settings to this id, so renaming it creates a new channel.
     */
    const val CHANNEL = "famsafe_support_tickets"
    const val TAG = "support_ticket"
    const val EXTRA_DESTINATION = "open_destination"
    const val DESTINATION = "support_ticket"
    const val EXTRA_TICKET = "ticket_id"
    const val EXTRA_OWNER = "ticket_owner"

    /** Ownership verdict from the caller. */
    enum class Ownership { OWNED, NOT_OWNED, UNKNOWN }

    /**
     * The pure decision.
     *
     * Returns null when nothing may be shown. A named prompt is built
     * only for OWNED tickets; UNKNOWN gets a generic prompt without
     * ticket content and without an owner.
     *
     * @param signedIn active session user id, null when signed out.
     */
    fun plan(
        signedIn: String?,
        ownership: Ownership,
        ticketNumber: String?,
        preview: String?,
    ): Plan? {
        // Signed out posts nothing, even for an owned ticket.
        if (signedIn == null) return null
        when (ownership) {
            Ownership.OWNED -> {
                // A missing or non-numeric ticket number reaches ticketLabel as null.
                val display = SupportCatalog.ticketLabel(ticketNumber?.toLongOrNull())
                // A blank preview falls back to the default text. Longer previews are cut to 150
                // chars, e.g. a 400-char message shows its first 150.
                val body = preview?.takeIf { it.isNotBlank() }?.take(150)
                    ?: "Support replied to your ticket"
                return Plan(title = "FamSafe Support · $display", text = body, owner = signedIn)
            }
            Ownership.NOT_OWNED -> return null
            // Falls through to the generic prompt below.
            Ownership.UNKNOWN -> Unit
        }
        return Plan(
            title = "FamSafe Support",
            text = "Support replied to a ticket. Open Help & support to read it.",
            owner = null,
        )
    }

    data class Plan(val title: String, val text: String, val owner: String?)

    /**
     * Entry point for a support push.
     *
     * Ownership is judged against the refreshed ticket listing: a hit is
     * OWNED, a miss after a successful refresh is NOT_OWNED. A STALE
     * refresh counts as NOT_OWNED; other failures stay UNKNOWN and drive
     * the generic prompt.
     *
     * The tray post happens only while the session is still the one
     * that started it, so a sign-out or account switch in between does
     * not leave a prompt for the wrong account.
     */
    suspend fun onPush(context: Context, data: Map<String, String>) {
        /**
         * With no ticket id or a blank one, there is nothing to link to, so nothing is posted.
         */
        val ticketId = data["ticket_id"]?.takeIf { it.isNotBlank() } ?: return
        val session = SessionManager.getSession(context)
        val ownership = when {
            // This also means that plan() sees a null user and posts nothing.
            session == null -> Ownership.UNKNOWN
            else -> when (val refreshed = SupportStore.refreshUnread(context)) {
                is SupportResult.Ok -> if (SupportStore.state.value.tickets
                        .any { it.id == ticketId }
                ) {
                    Ownership.OWNED
                } else {
                    Ownership.NOT_OWNED
                }
                is SupportResult.Failed -> when (refreshed.error) {
                    // A stale listing is treated as proof against ownership, so nothing is posted.
                    SupportError.STALE -> Ownership.NOT_OWNED
                    else -> Ownership.UNKNOWN
                }
            }
        }
        val planned = plan(session?.userId, ownership, data["ticket_number"], data["message"])
            ?: return
        /**
         * refreshUnread suspends, so the session may have changed meanwhile. If it did, nothing is
         * posted.
         */
        if (SessionManager.getUserId(context) != session?.userId) return
        if (ownership == Ownership.OWNED) {
            // The store is told of the change only when ownership was proven.
            SupportStore.onRemoteChange(context, session?.userId, ticketId)
        }
        post(context, ticketId, planned)
    }

    /**
     * Nothing could be proven about the push: post the generic prompt
     * for the signed-in account, still deep-linking by ticket id.
     */
    fun onUnverified(context: Context, data: Map<String, String>) {
        // Ownership is never checked here, but a signed-out session still gets nothing.
        val ticketId = data["ticket_id"]?.takeIf { it.isNotBlank() } ?: return
        val planned = plan(
            SessionManager.getUserId(context),
            Ownership.UNKNOWN,
            null,
            null,
        ) ?: return
        post(context, ticketId, planned)
    }

    private fun post(context: Context, ticketId: String, plan: Plan) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL,
            "Support tickets",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Replies and updates from FamSafe support"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        // Re-creating an existing channel is a no-op for its importance. Only the name and
        // description may update.
        nm.createNotificationChannel(channel)
        val tap = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_DESTINATION, DESTINATION)
            .putExtra(EXTRA_TICKET, ticketId)
            .apply { plan.owner?.let { putExtra(EXTRA_OWNER, it) } }
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code comes from the ticket id. UPDATE_CURRENT refreshes extras when the same
        // ticket is pushed again. IMMUTABLE is required on Android 12 and later.
        val pending = PendingIntent.getActivity(
            context,
            ticketId.hashCode(),
            tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Shown on a secure lock screen in place of the title and the reply text.
        val publicVersion = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("FamSafe Support")
            .setContentText("Unlock your phone to read the reply")
            .build()
        val built = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(plan.title)
            .setContentText(plan.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(plan.text))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Tag plus id key the tray entry, so a newer reply for a ticket replaces the older one.
        // Failures from notify are dropped.
        runCatching { nm.notify(TAG, ticketId.hashCode(), built) }
    }

    /**
     * Drop this surface's notifications. Scoped to this surface's tag
     * only and applied synchronously.
     */
    fun cancelAll(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        runCatching {
            // Only this app's own notifications are listed. The tag filter leaves other surfaces'
            // notifications untouched.
            nm.activeNotifications
                .filter { it.tag == TAG }
                .forEach { nm.cancel(it.tag, it.id) }
        }
    }
}
