package com.melrelia.messagingapp.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.melrelia.messagingapp.R
import com.melrelia.messagingapp.utils.SessionManager

/**
 * Turns web-filter block verdicts into on-phone notifications.
 *
 * Every blocked navigation is recorded in [BlockedWebsiteStore] (the log
 * behind the "Blocked websites" screen); a notification is posted only when
 * the store hands back a new entry for it.
 *
 * Process-wide, guarded by [SessionManager].
 */
object WebBlockNotifier {

    /**
     * Channel id shared by both builders; channel settings stay keyed to this id.
     */
    const val CHANNEL = "web_blocked"

    /** Notification interval per domain. */
    const val PER_DOMAIN_MS = 10 * 60_000L

    /** Application context for dismissing notifications after the
     *  session changes. */
    @Volatile private var noticeContext: Context? = null

    /**
     * Record + (maybe) notify a blocked navigation. Always records; posts
     * only when [BlockedWebsiteStore] returns an entry to notify about.
     */
    fun onBlocked(context: Context, owner: String, v: Verdict.Block) {
        // Same lock as clearAll, so recording a block cannot interleave with a clear after a
        // session change.
        synchronized(SessionManager) {
            // Kept so clearAfterSessionChange can cancel later without a caller context; the
            // application context avoids holding an activity.
            noticeContext = context.applicationContext
            BlockedWebsiteStore.record(context, owner, v)?.let { post(context, it) }
        }
    }

    /** The parent-facing reason line for a block. */
    fun reasonText(v: Verdict.Block): String = when (v.reason) {
        BlockReason.DOMAIN_RULE -> "Blocked by a family rule"
        BlockReason.CATEGORY_RULE -> "Blocked: ${categoryName(v.category)}"
        BlockReason.ROUTINE -> "Blocked during “${v.detail}”"
        BlockReason.UNKNOWN_DOMAIN -> "Only approved websites are allowed"
    }

    /**
     * A null or unlisted id falls back to a generic phrase, never the raw id.
     */
    fun categoryName(id: String?): String = when (id) {
        "adult" -> "adult content"
        "gambling" -> "gambling"
        "violence" -> "violence and weapons"
        "drugs" -> "drugs"
        "vpn_proxy" -> "VPN and proxy services"
        "social_media" -> "social media"
        "streaming" -> "video and music streaming"
        "gaming" -> "gaming"
        "dating" -> "dating"
        "chat" -> "unmoderated chat"
        else -> "this kind of website"
    }

    private fun post(context: Context, event: BlockedWebsite) {
        val v = event.verdict()
        // The block is already recorded, so a missing notification manager skips only the
        // notification.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Blocked websites", NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = "Tells you when FamSafe blocks a website and lets you ask for more time"
                    // Public: the lock screen shows "A website was blocked",
                    // not which site.
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
        )
        // Tap and the action both open the Blocked Websites screen.
        val openScreen = PendingIntent.getActivity(
            context, 0,
            BlockedWebsiteStore.intent(context, event.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Shown on a secure lock screen in place of the full notification, so the domain stays
        // hidden.
        val publicView = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("A website was blocked")
            .setContentText("Unlock your phone for details")
            .build()
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("FamSafe has blocked this website")
            .setContentText("${v.domain} · Tap for details or to request access")
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicView)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openScreen)
            .addAction(0, "Request access from parent", openScreen)
            // Dismissed automatically after 30 minutes to keep the shade tidy.
            .setTimeoutAfter(30 * 60_000L)
            .build()
        // The tag and domain hash key the notification, so a repeat block of one domain replaces
        // it; clearAll finds it by the tag. Posting failures are swallowed.
        runCatching { nm.notify("web_block", v.domain.hashCode(), notification) }
    }

    /** Dismiss stale notifications after the session state changed —
     *  a block from the previous session must not linger. */
    internal fun clearAfterSessionChange() {
        // Does nothing until onBlocked or clearAll has stored a context.
        noticeContext?.let { clearAll(it) }
    }

    /** Remove every web-block notification and clear the store. */
    fun clearAll(context: Context) {
        synchronized(SessionManager) {
            noticeContext = context.applicationContext
            val nm = context.getSystemService(NotificationManager::class.java)
            // Listing or cancelling may throw; the store is still cleared afterwards.
            runCatching {
                nm?.activeNotifications
                    ?.filter { it.tag == "web_block" }
                    ?.forEach { nm.cancel(it.tag, it.id) }
            }
            BlockedWebsiteStore.clear(context)
        }
    }
}
