/*
 * Receives Firebase Cloud Messaging pushes and routes each one, by its "type" data field, to the
 * feature that handles it: app rules, SOS alarms and updates, family location, extra-time and
 * removal approvals, incoming calls, support replies, account status, and chat, safe-zone and
 * broadcast alerts. onMessageReceived tests the types in a fixed order and returns after the first
 * branch that matches, so any push not claimed earlier falls through to the chat path at the end.
 * Several branches first compare a recipient, guardian or child id in the payload with the
 * signed-in user and drop the push on a mismatch. The session is read once before the chat and SOS
 * paths and compared again later, so a sign-out or account switch partway through stops delivery.
 * The private show* methods create channels, tap intents and tray notifications, and onNewToken
 * re-registers a refreshed token.
 */
package com.melrelia.messagingapp.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.R
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.calls.CallController
import com.melrelia.messagingapp.calls.CallNotificationManager
import com.melrelia.messagingapp.components.BubbleAlertKind
import com.melrelia.messagingapp.crypto.CryptoManager
import com.melrelia.messagingapp.extratime.ExtraTimeSync
import com.melrelia.messagingapp.extratime.GuardianExtraTime
import com.melrelia.messagingapp.family.FamilyLocationNotifications
import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.sos.GuardianSos
import com.melrelia.messagingapp.sos.isCanonicalSosEvent
import com.melrelia.messagingapp.sos.SosApi
import com.melrelia.messagingapp.sos.SosAudioProvenance
import com.melrelia.messagingapp.support.SupportNotifications
import com.melrelia.messagingapp.tamper.GuardianProtection
import com.melrelia.messagingapp.tamper.RemovalRequests
import com.melrelia.messagingapp.utils.AccountStatusVerifier
import com.melrelia.messagingapp.utils.ActiveChatTracker
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.validContactUuid
import com.melrelia.messagingapp.work.AppRulesSync
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds no fields; every decision reads the payload or state from SessionManager,
 * ActiveChatTracker and the other singletons it calls.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Pushes with no type, or a type not matched below, reach the final chat path, where title and
     * body come from resolveNotificationText.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // A high-priority push that arrives while the blocker service is not marked in the
        // foreground restarts enforcement with the reason "fcm"; runCatching keeps a failure there
        // from stopping the dispatch below.
        if (remoteMessage.priority == RemoteMessage.PRIORITY_HIGH &&
            !AppBlockerService.inForeground) {
            runCatching { EnforcementLifecycle.start(this, "fcm") }
        }

        val pushType = remoteMessage.data["type"]

        // The child id comes from target_user; without it nothing is enqueued, but the push is
        // still consumed.
        if (pushType == "app_rules_changed") {
            val child = remoteMessage.data["target_user"]
            if (child != null) {
                AppRulesSync.enqueue(this, child)
            }
            return
        }

        // SOS button pushes ring the alarm for the addressed recipient and, for a known
        // sender, raise an SOS bubble.
        if (pushType == "sos_alert" || pushType == "emergency_ping") {
            val targetUser = remoteMessage.data["recipient_id"]
            // An explicit recipient_id other than the signed-in user drops the push, while a push
            // with no recipient_id rings on any device that gets it. This comparison is
            // case-sensitive, unlike the guardian_id checks further down.
            if (targetUser != null && targetUser != SessionManager.getUserId(this)) return
            val data = remoteMessage.data
            // Without an FCM message id, a fresh random UUID names the alert, so two such pushes
            // never share an alert id.
            val alertId = remoteMessage.messageId ?: UUID.randomUUID().toString()
            CallNotificationManager.showSosAlert(this, data, alertId)
            // The sender falls back from sender_id to user_id to empty; an empty sender still
            // rings the alarm above but gets no bubble.
            val senderId = remoteMessage.data["sender_id"] ?: remoteMessage.data["user_id"] ?: ""
            val senderName = remoteMessage.data["sender_name"] ?: "Family member"
            if (senderId.isNotBlank()) {
                FloatingBubbleService.showIncomingMessageBubble(
                    context = this,
                    chatId = senderId,
                    senderName = senderName,
                    avatarUrl = null,
                    plainTextMessage = "🚨 Emergency SOS alert triggered!",
                    messageId = remoteMessage.messageId,
                    isGroup = false,
                    alertKind = BubbleAlertKind.SOS,
                    semanticSenderName = senderName
                )
            }
            return
        }

        if (pushType == "family_location_request") {
            // runBlocking holds the messaging callback thread until the location handler finishes
            // or 8 s pass; a timeout or any exception is dropped silently and the push counts as
            // handled.
            runBlocking {
                withTimeoutOrNull(8_000L) {
                    try { FamilyLocationNotifications.onPush(this@MyFirebaseMessagingService, remoteMessage.data) }
                    catch (_: Exception) {}
                }
            }
            return
        }

        if (pushType == "extra_time_request") {
            val guardianId = SessionManager.getUserId(this)
            // Only the guardian named in the payload reacts, compared without regard to case; a
            // missing session or guardian_id skips it. A missing request_id is passed on as an
            // empty string.
            if (guardianId != null && remoteMessage.data["guardian_id"]?.equals(guardianId, ignoreCase = true) == true) {
                GuardianExtraTime.onRequestSignal(this, guardianId, remoteMessage.data["request_id"].orEmpty())
            }
            return
        }
        if (pushType == "extra_time_result") {
            // The result push carries nothing used here; ExtraTimeSync is only told to fetch the
            // outcome.
            ExtraTimeSync.trigger(this)
            return
        }

        // Removal-approval signals: a guardian is pinged about a child's request,
        // and the child is pinged about the result.
        if (pushType == "protection_alert" || pushType == "protection_request") {
            val me = SessionManager.getUserId(this)
            // Uses the same guardian match as extra_time_request; onSignal gets only the user id,
            // not the payload.
            if (me != null && remoteMessage.data["guardian_id"]?.equals(me, ignoreCase = true) == true) {
                GuardianProtection.onSignal(this, me)
            }
            return
        }
        if (pushType == "protection_request_result") {
            val me = SessionManager.getUserId(this)
            // With no session, me is null and a present child_id never matches, so no signal is
            // sent.
            if (remoteMessage.data["child_id"]?.equals(me, ignoreCase = true) == true) RemovalRequests.signal()
            return
        }
        if (pushType == "tamper_request") {
            // Shown without any recipient check; the whole payload goes to the notification
            // manager.
            CallNotificationManager.showTamperRequest(this, remoteMessage.data)
            return
        }

        // Three spellings of the incoming-call type are accepted, and sentTime is passed along
        // with the payload.
        val isCall = pushType == "call:incoming" || pushType == "incoming_call" || pushType == "call_incoming"
        if (isCall) {
            CallController.receiveIncomingPush(this, remoteMessage.data, remoteMessage.sentTime)
            return
        }

        // Support-ticket reply: delivered through SupportNotifications within 15 s;
        // on timeout it is handed to onUnverified instead.
        if (pushType == "support_reply") {
            // The block yields true only if onPush returns within 15 s, so delivered is null
            // exactly on a timeout; an exception thrown by onPush is not caught here.
            val delivered = runBlocking {
                withTimeoutOrNull(15_000L) {
                    SupportNotifications.onPush(this@MyFirebaseMessagingService, remoteMessage.data); true
                }
            }
            // The unverified path receives the same payload.
            if (delivered == null) SupportNotifications.onUnverified(this, remoteMessage.data)
            return
        }

        // Account status pushes are only a hint: AccountStatusVerifier asks the
        // server for the actual account status.
        if (pushType == "suspended" || pushType == "banned" || pushType == "blocked" || pushType == "account_banned") {
            // The lambda builds the AuthApiService on the shared AuthHttp.base client against
            // AppConfig.BASE_URL with Gson; the verifier decides when to call it.
            AccountStatusVerifier.requestCheck(this) {
                Retrofit.Builder()
                    .client(AuthHttp.base)
                    .baseUrl(AppConfig.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(AuthApiService::class.java)
            }
            return
        }

        val data = remoteMessage.data
        val isChatEvent = pushType == "chat_message" || pushType == "group_message"
        // Read once here and compared again after decryption and bubble work, so a change of
        // session in between stops delivery.
        val currentSession = SessionManager.getSession(this)
        // Chat pushes are dropped with no session, when addressed to another user, or when the
        // sender is the signed-in user. Example: recipient_id "b" while signed in as "a" returns
        // here.
        if (isChatEvent && (currentSession == null || data["recipient_id"] != currentSession.userId || data["sender_id"] == currentSession.userId)) {
            return
        }
        if (pushType == "sos_update") {
            val currentUser = currentSession?.userId
            // As with sos_alert, a missing recipient_id passes and only a different one drops the
            // push.
            if (data["recipient_id"] != null && data["recipient_id"] != currentUser) return
            val eventId = data["event_id"]
            // The eventId!! calls below rely on isCanonicalSosEvent having accepted the id.
            if (currentSession == null || !isCanonicalSosEvent(eventId)) return
            // A state other than "active" closes the event locally first; the server view is still
            // fetched afterwards.
            if (data["state"] != null && data["state"] != "active") {
                GuardianSos.onClosed(this, eventId!!, data["state"]!!, null)
            }
            runBlocking {
                withTimeoutOrNull(8_000L) {
                    try {
                        // Fetches the event with the session's bearer token. A missing body, an
                        // exception or the 8 s timeout leaves only the local close, if there was
                        // one.
                        val response = SosApi.create().get(SosApi.bearer(currentSession.token), eventId!!)
                        response.body()?.let { GuardianSos.onServerView(this@MyFirebaseMessagingService, it) }
                    } catch (_: Exception) {}
                }
            }
            return
        }
        if (pushType == "sos_audio") {
            // All sos_audio handling happens only when signed in and addressed to this user;
            // otherwise the branch still returns below.
            if (currentSession != null && data["recipient_id"] == currentSession.userId) {
            val msgId = data["message_id"]
            // Only when provenance confirms the recipient, sender and alert is the repository
            // opened for the user and the message id recorded; the notification below is shown
            // either way.
            if (SosAudioProvenance.pushConfirms(
                    currentSession.userId, pushType, data["recipient_id"], data["sender_id"], data["alert_id"]
                )) {
                ChatRepository.get(this, currentSession.userId)
                SosAudioProvenance.record(currentSession.userId, msgId)
            }

            // Parse content
            val senderName = data["sender_name"] ?: "Family member"
            val encryptedContent = data["content"] ?: ""
            // Encrypted content is decrypted with the user's CryptoManager. Plain content, missing
            // content or a failed decrypt all fall back to the localized SOS text with the
            // sender's name.
            val plainText = try {
                if (CryptoManager.isEncryptedPayload(encryptedContent)) {
                    CryptoManager(currentSession.userId).decryptMessage(encryptedContent)
                } else {
                    getString(R.string.sos_button_alert, senderName)
                }
            } catch (e: Exception) {
                getString(R.string.sos_button_alert, senderName)
            }

            // Stops if the session now differs from the one read at the start, so text decrypted
            // for one account is not shown under another.
            if (SessionManager.getSession(this) != currentSession) return
            val senderId = data["sender_id"] ?: data["user_id"] ?: ""
            // The SOS alarm rings only for a button push from a sender whose id passes
            // validContactUuid.
            if (isSosButtonPush(data) && validContactUuid(senderId)) {
                val eventId = GuardianSos.alertIdFor(senderId, data["alert_id"])
                // data + pair returns a new map whose alert_id is replaced by the id from
                // alertIdFor, so the alarm and its alert id agree.
                CallNotificationManager.showSosAlert(this, data + ("alert_id" to eventId), eventId)
            }
            // emergencyAudio=true → arms the emergency-audio channel + grouping
            showNotification("Emergency SOS", plainText, senderId, emergencyAudio = true)

            // A blank sender gets the tray notification above but no bubble.
            if (senderId.isNotBlank()) {
                FloatingBubbleService.showIncomingMessageBubble(
                this,
                chatId = senderId,
                senderName = senderName,
                avatarUrl = null,
                plainTextMessage = plainText,
                messageId = msgId,
                isGroup = false,
                alertKind = BubbleAlertKind.SOS,
                semanticSenderName = senderName
            )
            }
        }
            // Reached for every sos_audio push, including ones skipped by the recipient check
            // above.
            return
        }

        // Resolve the notification title and body through the shared resolveNotificationText
        // rule. This path adds the group route (group_id) and the foreground-chat suppression.
        val (notifTitle, rawBody) = resolveNotificationText(
            remoteMessage.notification?.title, remoteMessage.notification?.body, data, ActiveChatTracker.isAppInForeground()
        ) { enc -> CryptoManager(requireNotNull(currentSession).userId).decryptMessage(enc) }

        // Non-chat pushes always pass; chat pushes pass only if the session is still the one read
        // above.
        if (!isChatEvent || SessionManager.getSession(this) == currentSession) {
        // Partner id: sender_id, falling back to user_id
        var msgTitle = notifTitle
        var msgBody = rawBody
        // Empty when neither id is present, which skips direct bubbles and gives the notification
        // a time-based id.
        val partnerId = remoteMessage.data["sender_id"] ?: remoteMessage.data["user_id"] ?: ""

        // Friendly summary for images / voice notes
        if (msgBody.startsWith("[IMAGE]")) {
            msgBody = "📷 Photo"
        } else if (msgBody.startsWith("[VOICE]")) {
            msgBody = "🎤 Voice Note"
        }

        // Broadcast alerts go only to the alarm notification, with no bubble and no check for an
        // open chat.
        if (pushType == "global_alert" ||
            pushType == "global_super_admin_alert" ||
            pushType == "global_admin_alert"
        ) {
            showEmergencyAlarmNotification(msgTitle, msgBody, partnerId)
            return
        }

        if (pushType == "safe_zone_alert") {
            // Safe-zone alerts post a tray notification and a bubble even while the app is open.
            showSafeZoneNotification(msgTitle, msgBody, partnerId)
            
            // Show floating overlay bubble styled by the kind of safe-zone event
            val zoneAlertKind = BubbleAlertKind.fromSafeZoneText(msgBody)
            // The name comes from sender_name, or else from the title with "FamSafe: " removed; a
            // blank result becomes null.
            val bubbleSenderName = (remoteMessage.data["sender_name"]
                ?: msgTitle.removePrefix("FamSafe: ")).takeIf { it.isNotBlank() }
            if (partnerId.isNotBlank()) {
                FloatingBubbleService.showIncomingMessageBubble(
                    context = this,
                    chatId = partnerId,
                    senderName = bubbleSenderName,
                    avatarUrl = null,
                    plainTextMessage = msgBody,
                    messageId = remoteMessage.messageId,
                    isGroup = false,
                    alertKind = zoneAlertKind,
                    semanticSenderName = bubbleSenderName
                )
            }
            return
        }

        val messageGroupId = data["group_id"]
        // Show bubble overlay if the message came from a remote user while the app is NOT active or current chat is NOT opened
        val isChatOpen = ActiveChatTracker.isAppInForeground()
        // Group messages match the open group id, and direct ones match the open chat partner.
        val isMatchCurrent = if (messageGroupId != null) {
            ActiveChatTracker.currentChatGroupId == messageGroupId
        } else {
            ActiveChatTracker.currentChatUserId == partnerId
        }

        if (isChatOpen && isMatchCurrent) {
            // The open chat already shows it; no bubble or notification.
            return
        }

        if (pushType == "group_message") {
            val senderName = remoteMessage.data["sender_name"]
            // Group bodies are prefixed with the sender: sender_name "Coach" and body "hi" give
            // "Coach: hi". With no sender_name the body stays as it is.
            msgBody = if (senderName != null) "$senderName: $msgBody" else msgBody
        }

        // Example: the title "FamSafe: New Message from Coach" with no sender_name yields "Coach";
        // a title that is left as "New Message" or blank yields null.
        val bubbleSenderName = (remoteMessage.data["sender_name"]
            ?: msgTitle.removePrefix("FamSafe: New Message from ")).takeIf {
                it.isNotBlank() && it != "New Message"
            }

        // A group id, when present, routes the bubble and notification to the group instead of the
        // sender.
        val bubbleChatId = messageGroupId ?: partnerId
        val isGroupBubble = messageGroupId != null
        // Group bubbles take group_name, then the title without "FamSafe: " unless it is blank or
        // "New Message", then "Family Group"; direct bubbles use the sender name.
        val bubbleTitle = if (isGroupBubble) {
            remoteMessage.data["group_name"]
                ?: msgTitle.removePrefix("FamSafe: ").takeIf {
                    it.isNotBlank() && it != "New Message"
                }
                ?: "Family Group"
        } else {
            bubbleSenderName
        }

        // Trigger floating bubble overlay over the current screen
        if (!isChatEvent || SessionManager.getSession(this) == currentSession) {
            // A blank chat id skips the bubble but still posts the tray notification.
            if (bubbleChatId.isNotBlank()) {
                // Posts the overlay bubble. For a direct chat, ChatBubbleNotifications.post is
                // tried next, while group bubbles always fall through to the tray notification.
                FloatingBubbleService.showIncomingMessageBubble(
                context = this,
                chatId = bubbleChatId,
                senderName = bubbleTitle,
                avatarUrl = null,
                plainTextMessage = msgBody,
                messageId = remoteMessage.data["message_id"],
                isGroup = isGroupBubble,
                semanticSenderName = remoteMessage.data["sender_name"]
                )
                // Once the direct chat's bubble notification is posted, no separate tray
                // notification follows.
                if (!isGroupBubble && ChatBubbleNotifications.post(
                    this,
                    chatId = partnerId,
                    title = bubbleSenderName,
                    body = msgBody,
                    messageId = remoteMessage.data["message_id"]
                )) return
            }

            // Show the notification in the locked/background fallback path.
            showNotification(msgTitle, msgBody, partnerId, messageGroupId)
        }
        } // end receiver-current guard
    }

    /**
     * Posts the ongoing, insistent alarm used for broadcast alerts. The fixed id 9999 means each
     * new broadcast replaces the previous one instead of stacking.
     */
    private fun showEmergencyAlarmNotification(title: String, body: String, partnerId: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Points at this package's warning_siren raw resource, which both the channel and the
        // builder use.
        val alarmSoundUri = android.net.Uri.parse("android.resource://" + packageName + "/raw/warning_siren")
        // Alarm usage plays the siren as an alarm sound rather than as an ordinary notification.
        val attributes = android.media.AudioAttributes.Builder()
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(android.media.AudioAttributes.USAGE_ALARM)
            .build()

        // Android keeps a channel's sound, vibration and importance from its first creation, so
        // changes to the settings below reach existing installs only under a new channel id.
        val channelId = "emergency_alarm_channel_v3"
        val channel = NotificationChannel(
            channelId,
            "Emergency Alarms",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Critical family emergency alerts and broadcasts"
            enableLights(true)
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
            setSound(alarmSoundUri, attributes)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setBypassDnd(true) // Bypass Do Not Disturb!
        }
        notificationManager.createNotificationChannel(channel)

        val intent = Intent(this, MainActivity::class.java).apply {
            if (partnerId.isNotBlank()) {
                putExtra("navigate_to_chat", partnerId)
            }
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means the newest alert's extras replace the tap
        // target of any earlier alarm.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(false) // Don't dismiss when tapped!
            .setOngoing(true) // Prevent user from swiping it away easily!
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(android.graphics.Color.RED)
            .setSound(alarmSoundUri)
            .setVibrate(longArrayOf(0, 1000, 500, 1000, 500, 1000))
            .setContentIntent(pendingIntent)

        val notification = builder.build().apply {
            flags = flags or Notification.FLAG_INSISTENT // Make it repeat sound!
        }
        notificationManager.notify(9999, notification)
    }

    /**
     * Posts a dismissable safe-zone notification whose tap opens the map rather than a chat.
     */
    private fun showSafeZoneNotification(title: String, body: String, partnerId: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "safe_zone_alerts_channel_v1"
        val channel = NotificationChannel(
            channelId,
            "Safe Zone Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for family members entering or leaving safe zones"
            enableVibration(true)
        }
        notificationManager.createNotificationChannel(channel)

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("navigate_to_map", true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code is the partner's hash plus 1000, which keeps it apart from the request
        // code that showNotification uses for the same partner.
        val pendingIntent = PendingIntent.getActivity(
            this, partnerId.hashCode() + 1000, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)

        // A per-partner id (hash plus 500) lets a newer alert about the same member replace the
        // older one; with no partner, a time-based id stacks each alert separately.
        val notifyId = if (partnerId.isNotBlank()) partnerId.hashCode() + 500 else System.currentTimeMillis().toInt()
        notificationManager.notify(notifyId, builder.build())
    }

    /**
     * Posts the tray notification for chat messages and SOS audio. On API 33+ without
     * POST_NOTIFICATIONS it returns before posting.
     */
    private fun showNotification(title: String, body: String, partnerId: String, groupId: String? = null, emergencyAudio: Boolean = false) {
        // SOS audio gets its own high-importance channel so it can never be silenced by a
        // user muting ordinary chat notifications. Everything else keeps v2.1.
        val channelId = if (emergencyAudio) "sos_audio_messages_v1" else "chat_messages_channel_v2.1"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            channelId,
            if (emergencyAudio) "Emergency Audio Alerts" else "Chat Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for incoming chat messages"
            enableVibration(true)
        }
        notificationManager.createNotificationChannel(channel)

        val intent = Intent(this, MainActivity::class.java).apply {
            if (groupId != null) {
                putExtra("navigate_to_group", groupId)
            } else {
                putExtra("navigate_to_chat", partnerId)
            }
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A request code taken from the group or partner id keeps each conversation's tap intent
        // separate, and FLAG_UPDATE_CURRENT refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(
            this, (groupId ?: partnerId).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(body)
            // BigText so the FULL message shows (not just collapsed line)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
        if (emergencyAudio) {
            // Group a contact's repeated SOS recordings under one "sos_audio:<partnerId>" key.
            builder.setGroup("sos_audio:$partnerId")
            // Alarm category for SOS voice notes.
            builder.setCategory(NotificationCompat.CATEGORY_ALARM)
            // Re-posting the same alert must not re-buzz/re-sound.
            builder.setOnlyAlertOnce(true)
        }
        builder
            .setVisibility(
                // SOS audio shows its full body on the lock screen; ordinary chat shows only
                // the generic public version below.
                if (emergencyAudio) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_PRIVATE
            )
            .setPublicVersion(
                NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle(if (emergencyAudio) "Emergency SOS" else "New message")
                    .setContentText(if (emergencyAudio) body else "Open FamSafe to view")
                    .build()
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)

        // There is one notification per conversation: two messages from the same partner share the
        // same hashCode id, so the second replaces the first. A blank id falls back to a
        // time-based one.
        val notifyId = groupId ?: partnerId
        val safeId = if (notifyId.isNotBlank()) notifyId.hashCode() else System.currentTimeMillis().toInt()
        // Without the runtime permission the method returns silently; the catch below covers a
        // SecurityException raised while posting.
        if (Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return
        try {
            NotificationManagerCompat.from(this).notify(safeId, builder.build())
        } catch (_: SecurityException) {
            android.util.Log.w("ChatPush", "Notification permission unavailable")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // FCM token refreshed — re-register it under the current push account, bounded to
        // 30 s; if that is not confirmed, fall back to registerCurrent.
        val ctx = applicationContext
        // With no push account, nothing is registered and the new token is not stored here.
        val owner = PushTokenRegistrar.account(ctx) ?: return
        val confirmed = runBlocking {
            withTimeoutOrNull(30_000L) {
                PushTokenRegistrar.get(ctx).register(owner, token)
            }
        }
        // This covers both a false result and the null from a timeout.
        if (confirmed != true) {
            android.util.Log.w("FCM_TOKEN", "Refreshed token not confirmed; retrying when online")
            PushTokenRegistrar.registerCurrent(applicationContext)
        }
    }
}
