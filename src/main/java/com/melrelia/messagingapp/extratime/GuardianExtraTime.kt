/*
 * Turns a signal about an extra-time request into a notification for the signed-in guardian, and
 * sends that guardian's approve or decline answer to the server. onRequestSignal checks the
 * request id and the owner, fetches the request on a background scope, and then either posts an
 * actionable notification or replaces it with an outcome. Every notification uses the tag TAG and
 * an id taken from the request id, so show, resolved, fallback and cancelAll all reach the same
 * slot. decide sends a decision with the session token and turns the HTTP result into a Decision.
 */
package com.melrelia.messagingapp.extratime

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.melrelia.messagingapp.utils.SessionManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Extra-time approval notifications and decisions for the signed-in guardian.
 */
object GuardianExtraTime {

    /**
     * Channel id given to every builder; channel() creates the channel before each post in show,
     * resolved and fallback.
     */
    const val CHANNEL = "extra_time_requests_v1"
    /**
     * Tag given to every post, so tag plus id find this feature's notifications in resolved and
     * cancelAll.
     */
    const val TAG = "extra_time"

    /**
     * Results of decide: Done on a successful response with a body, AlreadyHandled on 409 (its
     * request is always null there), Refused for other failures, Offline when the call throws, and
     * WrongAccount when there is no session or it belongs to someone else.
     */
    sealed interface Decision {
        data class Done(val request: ExtraTimeRequestDto) : Decision
        data class AlreadyHandled(val message: String, val request: ExtraTimeRequestDto?) : Decision
        data class Refused(val message: String) : Decision
        data object Offline : Decision
        data object WrongAccount : Decision
    }

    /** Replaceable factory for the API service. */
    @Volatile
    var api: () -> ExtraTimeApi = { ExtraTimeApi.create() }
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope's other coroutines; IO
     * dispatcher runs the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Accepts only the 8-4-4-4-12 hex form in either case, so malformed ids are dropped before any
     * network call.
     */
    val UUID_RE = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    )

    /**
     * The same request id always gives the same Int, so repeated signals replace a notification
     * instead of adding one.
     */
    fun notificationId(requestId: String): Int = requestId.hashCode()

    /**
     * Fetches the signalled request and shows or updates its notification.
     */
    fun onRequestSignal(context: Context, owner: String, requestId: String) {
        // The application context is kept because the coroutine can outlive the caller's context.
        val appContext = context.applicationContext
        if (!UUID_RE.matches(requestId)) return
        // Only for the account that is signed in on this device.
        if (SessionManager.getUserId(appContext) != owner) return
        scope.launch {
            // The session is read again inside the coroutine, and its token is used only if it
            // still belongs to owner.
            val session = SessionManager.getSession(appContext)
                ?.takeIf { it.userId == owner } ?: return@launch
            // A non-success status, a null body or any thrown exception becomes null and ends the
            // coroutine without a notification.
            val request = try {
                val response = api().get(
                    ExtraTimeApi.bearer(session.token),
                    requestId
                )
                if (response.isSuccessful) response.body() else null
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope still stops the coroutine rather than
                // being treated as a failed fetch.
                throw e
            } catch (_: Exception) {
                null
            } ?: return@launch
            // Skip requests made by this account itself, and stop if the
            // signed-in account changed meanwhile.
            if (request.child_id.equals(owner, ignoreCase = true)) return@launch
            if (SessionManager.getUserId(appContext) != owner) return@launch
            // Any state other than pending goes to resolved, which cancels the notification for
            // states it doesn't recognise.
            if (request.state == "pending") show(appContext, owner, request)
            else resolved(appContext, request)
        }
    }

    /**
     * Posted at high importance so request notifications can alert right away.
     */
    private fun channel(context: Context) {
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Extra time requests",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
    }

    fun show(context: Context, owner: String, request: ExtraTimeRequestDto) {
        channel(context)
        val target = request.target?.label.orEmpty()
        val child = request.child_name ?: "Your child"
        val minutes = request.requested_minutes
        val id = notificationId(request.id)
        // One decision key per posted notification, shared by its actions.
        val decisionKey = UUID.randomUUID().toString()
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so showing the request again gives its actions the new decision key.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request codes are id*4 plus an offset: approve 0, decline 1, content 3. For example, id
        // 10 gives 40, 41 and 43. fallback uses the same code 3, so both reuse one activity
        // PendingIntent.
        val contentIntent = PendingIntent.getActivity(
            context,
            id * 4 + 3,
            ExtraTimeApprovalActivity.intent(context, owner, request.id),
            flags
        )
        val sentence =
            ExtraTimeRules.approvalSentence(request.kind, target, minutes)
        // Approve and decline both send requested_minutes; the receiver gets the request, owner,
        // decision, key and minutes as extras.
        fun action(duration: Int, decision: String, offset: Int): PendingIntent {
            return PendingIntent.getBroadcast(
                context,
                id * 4 + offset,
                Intent(context, ExtraTimeActionReceiver::class.java)
                    .setAction("com.melrelia.messagingapp.EXTRA_TIME_DECISION")
                    .putExtra("request_id", request.id)
                    .putExtra("owner_id", owner)
                    .putExtra("decision", decision)
                    .putExtra("decision_key", decisionKey)
                    .putExtra("minutes", duration),
                flags
            )
        }
        // The public version shows nothing identifying on the lock screen.
        val publicVersion = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Extra time request")
            .setContentText("Unlock to review")
            .build()
        // The big text is the sentence plus a "Reason:" line only when reasonText knows the code.
        // In the expiry step below, max(1L, …) turns an expiry already past, such as 5 s ago, into
        // a 1 ms timeout instead of zero or a negative value.
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("$child asks for $minutes more minutes")
            .setContentText(sentence)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    listOf(sentence, reasonText(request.reason)?.let { "Reason: $it" })
                        .filterNotNull()
                        .joinToString("\n")
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
        // Dismiss the notification once the request expires.
        request.expires_at?.let { expiry ->
            builder.setTimeoutAfter(max(1L, expiry - System.currentTimeMillis()))
        }
        // All three actions need the device to be unlocked before they fire; "More options" reuses
        // the content intent that opens the approval screen.
        val notification = builder
            .addAction(
                NotificationCompat.Action.Builder(
                    0,
                    "Approve",
                    action(minutes, "approve", 0)
                ).setAuthenticationRequired(true).build()
            )
            .addAction(
                NotificationCompat.Action.Builder(
                    0,
                    "Decline",
                    action(minutes, "decline", 1)
                ).setAuthenticationRequired(true).build()
            )
            .addAction(
                NotificationCompat.Action.Builder(0, "More options", contentIntent)
                    .setAuthenticationRequired(true)
                    .build()
            )
            .build()
        notify(context, id, notification)
    }

    /**
     * Replaces the request's notification with a short outcome message.
     */
    fun resolved(context: Context, request: ExtraTimeRequestDto, text: String? = null) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Explicit text wins and skips the state check. Otherwise, approved with decided_by_name
        // and approved_minutes both null and requested_minutes 15 gives "A guardian approved 15
        // minutes".
        val message = text ?: when (request.state) {
            "approved" -> "${request.decided_by_name ?: "A guardian"} approved " +
                "${request.approved_minutes ?: request.requested_minutes} minutes"
            "declined" -> "${request.decided_by_name ?: "A guardian"} declined"
            else -> {
                // Unknown states remove the notification and post nothing.
                manager.cancel(TAG, notificationId(request.id))
                return
            }
        }
        // activeNotifications lists only this app's notifications, so a match means the request's
        // notification is still on the shade.
        val existing = manager.activeNotifications
            .any { it.tag == TAG && it.id == notificationId(request.id) }
        // Without explicit text, only refresh a notification that is already showing.
        if (text == null && !existing) return
        channel(context)
        val id = notificationId(request.id)
        // Silent and auto-dismissed after 60 s, so an outcome doesn't alert again.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Extra time request")
            .setContentText(message)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(true)
            // Brief confirmation, then leave nothing on the shade.
            .setTimeoutAfter(60_000)
            .build()
        notify(context, id, notification)
    }

    /** Posts a plain notification that opens the approval screen. */
    fun fallback(context: Context, owner: String, requestId: String, message: String) {
        channel(context)
        // The same request code and flag as the content intent in show, so this updates that
        // PendingIntent's extras.
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId(requestId) * 4 + 3,
            ExtraTimeApprovalActivity.intent(context, owner, requestId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val id = notificationId(requestId)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Extra time request")
            .setContentText(message)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        notify(context, id, notification)
    }

    private fun notify(context: Context, id: Int, notification: android.app.Notification) {
        try {
            // If posting is not permitted, the notification is dropped and only a warning is
            // logged.
            context.getSystemService(NotificationManager::class.java).notify(TAG, id, notification)
        } catch (_: SecurityException) {
            Log.w("ExtraTime", "Notification permission unavailable")
        }
    }

    /**
     * Cancels every extra-time notification.
     */
    fun cancelAll(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Any failure while listing or cancelling is swallowed; only notifications with TAG are
        // cancelled, whatever their id.
        runCatching {
            manager.activeNotifications
                .filter { it.tag == TAG }
                .forEach { manager.cancel(TAG, it.id) }
        }
    }

    /**
     * Null or unknown codes return null, and show then leaves out the reason line.
     */
    fun reasonText(code: String?): String? = when (code) {
        "homework" -> "Homework"
        "talking_to_family" -> "Talking to family"
        "finishing_something" -> "Finishing something"
        "other" -> "Other"
        else -> null
    }

    /**
     * Sends a decision for a request. A `409` is reported as already handled.
     */
    suspend fun decide(
        context: Context,
        owner: String,
        requestId: String,
        decision: String,
        key: String,
        minutes: Int?
    ): Decision {
        val session = SessionManager.getSession(context)
        // Checked before any network call, so a missing session or a different user never sends a
        // decision.
        if (session == null || session.userId != owner) return Decision.WrongAccount
        // Any exception other than cancellation is reported as Offline, whatever its cause.
        val response = try {
            api().decide(
                ExtraTimeApi.bearer(session.token),
                requestId,
                ExtraTimeDecideBody(decision, key, minutes)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return Decision.Offline
        }
        // Done needs both a 2xx status and a non-null body; a 2xx response with an empty body
        // falls through and becomes Refused.
        response.body()?.takeIf { response.isSuccessful }?.let { return Decision.Done(it) }
        // The server's error text, if it can be parsed, replaces the default message in both
        // failure results.
        val error = ExtraTimeApi.errorOf(response)?.error
        return when (response.code()) {
            409 -> Decision.AlreadyHandled(
                error ?: "This request was already handled.",
                null
            )
            else -> Decision.Refused(error ?: "Could not save your answer.")
        }
    }
}
