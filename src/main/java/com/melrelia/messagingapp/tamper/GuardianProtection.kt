package com.melrelia.messagingapp.tamper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The guardian's side of tamper protection: the cached protection inbox, its unread count and
 * seen boundary, the alert and removal-request notifications, and decisions on requests.
 */
object GuardianProtection {

    const val CHANNEL = "protection_alerts_v1"
    const val TAG = "protection"
    private const val PREFS = "guardian_protection"

    /** The last inbox fetched, with the guardian it belongs to. */
    data class Loaded(val owner: String, val inbox: ProtectionInbox)

    sealed interface Decision {
        data class Done(val request: RemovalRequest) : Decision
        data class AlreadyHandled(val message: String) : Decision
        data class Refused(val message: String) : Decision
        data object Offline : Decision
        data object WrongAccount : Decision
    }

    /** Replaceable factory for the protection API. */
    @Volatile
    var api: () -> ProtectionApi = { ProtectionApi.create() }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val UUID_RE = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    )

    private val _loaded = MutableStateFlow<Loaded?>(null)
    val loaded: StateFlow<Loaded?> = _loaded
    private val _unread = MutableStateFlow(0)
    /** Events newer than the seen boundary in the last inbox fetched. */
    val unread: StateFlow<Int> = _unread

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Owner ids are compared ignoring case, so the stored keys use one case. */
    private fun key(owner: String) = owner.lowercase()

    /** The server's receipt time when known, since the phone's own clock can be wrong. */
    fun eventTime(event: ProtectionEvent): Long = event.received_at ?: event.detected_at

    private fun newest(inbox: ProtectionInbox): Long =
        inbox.children.flatMap { it.history }.maxOfOrNull(::eventTime) ?: 0L

    /** Equal request ids give equal ids, so a request's notification is replaced, not repeated. */
    fun requestNotificationId(requestId: String): Int = requestId.hashCode()

    /** The seen boundary: events timed after it are new. 0 when none is stored. */
    fun seen(context: Context, owner: String): Long = prefs(context).getLong("seen:${key(owner)}", 0L)

    /** Moves the seen boundary to the newest event of the loaded inbox and clears the count. */
    fun markSeen(context: Context, owner: String) {
        val inbox = _loaded.value?.takeIf { it.owner.equals(owner, ignoreCase = true) }?.inbox ?: return
        val latest = newest(inbox)
        if (latest > seen(context, owner)) prefs(context).edit().putLong("seen:${key(owner)}", latest).apply()
        _unread.value = 0
    }

    /**
     * Fetches the inbox of [owner], who must be signed in. The first fetch ever stores its newest
     * event as the seen boundary, so earlier history does not count as new. With [notify], new
     * alerts and requests are posted as notifications. Null when the fetch failed.
     */
    suspend fun refresh(context: Context, owner: String, notify: Boolean): ProtectionInbox? {
        val session = SessionManager.getSession(context)
            ?.takeIf { it.userId.equals(owner, ignoreCase = true) } ?: return null
        val inbox = try {
            val response = api().inbox(ProtectionApi.bearer(session.token), session.userId)
            if (response.isSuccessful) response.body() else null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } ?: return null
        // A reply that lands after a sign-out or an account switch is dropped.
        if (SessionManager.getSession(context) != session) return null
        val prefs = prefs(context)
        val latest = newest(inbox)
        if (!prefs.contains("seen:${key(owner)}")) prefs.edit().putLong("seen:${key(owner)}", latest).apply()
        val seen = seen(context, owner)
        if (notify) notifyNew(context, owner, inbox)
        _loaded.value = Loaded(owner, inbox)
        _unread.value = inbox.children.sumOf { child -> child.history.count { eventTime(it) > seen } }
        return inbox
    }

    /** A socket or push signal: refresh in the background and notify what is new. */
    fun onSignal(context: Context, owner: String) {
        val appContext = context.applicationContext
        if (!SessionManager.getUserId(appContext).equals(owner, ignoreCase = true)) return
        scope.launch { refresh(appContext, owner, true) }
    }

    /** Forgets the cached inbox and removes every protection notification. */
    fun clearSession(context: Context) {
        _loaded.value = null
        _unread.value = 0
        val manager = NotificationManagerCompat.from(context)
        // Failures while listing or cancelling are ignored, so the call never throws.
        runCatching {
            manager.activeNotifications
                .filter { it.tag == TAG }
                .forEach { manager.cancel(TAG, it.id) }
        }
    }

    /**
     * Sends the guardian's decision ("approve" or "decline") on a child's removal request. A 409
     * or 404 means the request was answered, withdrawn or expired meanwhile.
     */
    suspend fun decide(
        context: Context,
        owner: String,
        childId: String,
        requestId: String,
        decision: String,
    ): Decision {
        val session = SessionManager.getSession(context)
        if (session == null || !session.userId.equals(owner, ignoreCase = true)) return Decision.WrongAccount
        val response = try {
            api().decide(ProtectionApi.bearer(session.token), childId, requestId, RemovalDecision(decision))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return Decision.Offline
        }
        if (SessionManager.getSession(context) != session) return Decision.WrongAccount
        // Fixed strings only; the body is never parsed for display text.
        response.body()?.request?.takeIf { response.isSuccessful }?.let { return Decision.Done(it) }
        return when (response.code()) {
            404, 409 -> Decision.AlreadyHandled("This request was already answered, withdrawn or has expired.")
            401 -> Decision.Refused("Your sign-in expired. Open FamSafe and sign in again.")
            403 -> Decision.Refused("This account cannot answer this request.")
            429 -> Decision.Refused("Please wait a minute before trying again.")
            else -> Decision.Refused("Your answer could not be sent (${response.code()}).")
        }
    }

    /**
     * Replaces the request's notification with its outcome: [text] when given, otherwise the
     * approved or declined state, and only while the notification is still showing. Any other
     * state removes it.
     */
    fun resolveRequest(context: Context, childName: String, request: RemovalRequest, text: String? = null) {
        val manager = NotificationManagerCompat.from(context)
        val id = requestNotificationId(request.id)
        val message = text ?: when (request.state) {
            "approved" -> "${request.decided_by_name ?: "A guardian"} approved. $childName can turn off " +
                "uninstall protection once, within 15 minutes."
            "declined" -> "${request.decided_by_name ?: "A guardian"} declined. Protection stays on for $childName."
            else -> {
                manager.cancel(TAG, id)
                return
            }
        }
        val showing = runCatching { manager.activeNotifications.any { it.tag == TAG && it.id == id } }
            .getOrDefault(false)
        if (text == null && !showing) return
        channel(context)
        val owner = SessionManager.getUserId(context)
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Request to remove FamSafe protection")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(true)
            .setTimeoutAfter(60_000)
        if (owner != null) builder.setContentIntent(alertsIntent(context, owner, request.child_id, null, id * 4 + 3))
        notify(context, id, builder.build())
    }

    internal fun channel(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannel(CHANNEL, "Protection alerts", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    private fun alertsIntent(context: Context, owner: String, child: String?, event: String?, code: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            code,
            ProtectionAlertsActivity.intent(context, owner, child, event),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Posts each pending request not posted before, and each event of a notified kind that is
     * newer than the last one notified.
     */
    private fun notifyNew(context: Context, owner: String, inbox: ProtectionInbox) {
        val prefs = prefs(context)
        val posted = prefs.getStringSet("requests:${key(owner)}", emptySet()).orEmpty()
        val since = prefs.getLong("notified:${key(owner)}", seen(context, owner))
        val pending = mutableSetOf<String>()
        inbox.children.forEach { child ->
            val name = child.username?.takeIf { it.isNotBlank() } ?: "Your child"
            child.request?.let { request ->
                if (request.state == "pending") {
                    pending += request.id
                    if (request.id !in posted) showRequest(context, owner, name, request)
                } else {
                    resolveRequest(context, name, request)
                }
            }
            child.history
                .filter { eventTime(it) > since && it.issue in ProtectionEventText.notified }
                .forEach { showEvent(context, owner, name, child.user_id, it) }
        }
        prefs.edit()
            .putStringSet("requests:${key(owner)}", pending)
            .putLong("notified:${key(owner)}", max(since, newest(inbox)))
            .apply()
    }

    private fun showRequest(context: Context, owner: String, childName: String, request: RemovalRequest) {
        channel(context)
        val id = requestNotificationId(request.id)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        fun action(decision: String, offset: Int): PendingIntent = PendingIntent.getBroadcast(
            context,
            id * 4 + offset,
            Intent(context, ProtectionRequestActionReceiver::class.java)
                .setAction(ProtectionRequestActionReceiver.ACTION)
                .putExtra("request_id", request.id)
                .putExtra("child_id", request.child_id)
                .putExtra("owner_id", owner)
                .putExtra("decision", decision),
            flags,
        )
        val text = "Approving lets ${request.device_label ?: "their phone"} turn off uninstall protection " +
            "once, within 15 minutes. Declining keeps protection on."
        // The public version shows nothing identifying on the lock screen.
        val publicVersion = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Protection request")
            .setContentText("Unlock to review")
            .build()
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("$childName asks to remove FamSafe protection")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(alertsIntent(context, owner, request.child_id, null, id * 4 + 3))
            // Both decisions need the phone to be unlocked first.
            .addAction(NotificationCompat.Action.Builder(0, "Approve", action("approve", 0)).setAuthenticationRequired(true).build())
            .addAction(NotificationCompat.Action.Builder(0, "Decline", action("decline", 1)).setAuthenticationRequired(true).build())
        // Dismiss the notification once the request expires unanswered.
        if (request.expires_at > 0L) builder.setTimeoutAfter(max(1L, request.expires_at - System.currentTimeMillis()))
        notify(context, id, builder.build())
    }

    private fun showEvent(context: Context, owner: String, childName: String, childId: String, event: ProtectionEvent) {
        channel(context)
        val explanation = ProtectionEventText.explain(event)
        val id = event.event_id.hashCode()
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("$childName · ${explanation.component}")
            .setContentText(explanation.observed)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(alertsIntent(context, owner, childId, event.event_id, id * 4 + 2))
            .build()
        notify(context, id, notification)
    }

    private fun notify(context: Context, id: Int, notification: Notification) {
        try {
            NotificationManagerCompat.from(context).notify(TAG, id, notification)
        } catch (_: SecurityException) {
            // Without notification permission nothing is posted; the inbox still has the alert.
            Log.w("GuardianProtection", "Notification permission unavailable")
        }
    }
}
