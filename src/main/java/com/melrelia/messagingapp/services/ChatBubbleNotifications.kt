package com.melrelia.messagingapp.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.screens.BubbleChatActivity

/**
 * Posts one-to-one chat messages as conversation notifications that the system can show as a
 * bubble opening [BubbleChatActivity]. One notification per conversation, tagged "chat_<id>" like
 * its shortcut, so a newer message replaces the older one.
 */
object ChatBubbleNotifications {
    private const val CHANNEL = "chat_messages_channel_v2.1"
    private const val NOTIFICATION_ID = 4402
    private const val MAX_REMEMBERED = 200

    /** Message ids already posted, so the socket and the push for one message post once. */
    private val posted = LinkedHashSet<String>()

    /**
     * Returns true when the message is shown (now or earlier), false when notifications are off
     * or the post failed, so the caller can fall back to a plain notification.
     */
    fun post(context: Context, chatId: String, title: String?, body: String, messageId: String?): Boolean {
        val app = context.applicationContext
        if (chatId.isBlank()) return false
        val manager = NotificationManagerCompat.from(app)
        if (!manager.areNotificationsEnabled()) return false
        if (messageId != null) synchronized(posted) {
            if (!posted.add(messageId)) return true
            while (posted.size > MAX_REMEMBERED) posted.remove(posted.first())
        }
        val name = title?.takeIf { it.isNotBlank() } ?: "Chat"
        val shortcutId = "chat_$chatId"
        return try {
            app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "Chat Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Notifications for incoming chat messages"
                    enableVibration(true)
                }
            )
            val icon = IconCompat.createWithResource(app, android.R.drawable.sym_action_chat)
            val person = Person.Builder().setName(name).setKey(chatId).setIcon(icon).build()
            val open = Intent(app, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                putExtra("navigate_to_chat", chatId)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            ShortcutManagerCompat.pushDynamicShortcut(
                app,
                ShortcutInfoCompat.Builder(app, shortcutId)
                    .setLongLived(true)
                    .setShortLabel(name)
                    .setPerson(person)
                    .setIcon(icon)
                    .setIntent(open)
                    .build()
            )
            val bubbleIntent = Intent(app, BubbleChatActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("bubble_user_id", chatId)
                .putExtra("bubble_username", name)
            // The bubble's activity is started by the system, which needs a mutable intent.
            val bubbleFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val bubble = NotificationCompat.BubbleMetadata.Builder(
                PendingIntent.getActivity(app, shortcutId.hashCode(), bubbleIntent, bubbleFlags),
                icon
            ).setDesiredHeight(600).build()
            val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Me").build())
                .addMessage(body, System.currentTimeMillis(), person)
            val notification = NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(name)
                .setContentText(body)
                .setStyle(style)
                .setShortcutId(shortcutId)
                .setBubbleMetadata(bubble)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(
                    PendingIntent.getActivity(
                        app, chatId.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .setAutoCancel(true)
                .build()
            manager.notify(shortcutId, NOTIFICATION_ID, notification)
            true
        } catch (e: RuntimeException) {
            Log.w("ChatBubble", "Could not post chat bubble notification", e)
            if (messageId != null) synchronized(posted) { posted.remove(messageId) }
            false
        }
    }

    fun clearForSignOut() {
        synchronized(posted) { posted.clear() }
    }
}
