package com.melrelia.messagingapp.sos

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.melrelia.messagingapp.services.DismissedSosAlerts
import com.melrelia.messagingapp.services.SosAlarmPermissions
import com.melrelia.messagingapp.services.SosAlarmService
import com.melrelia.messagingapp.services.SosEscalations
import com.melrelia.messagingapp.utils.SessionManager
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Guardian/recipient side of the canonical SOS platform.
 *
 * Everything is context-based and resolves its i/o against the device's CURRENT
 * session: the session captured at entry is re-checked after each `await`, so a
 * logout or owner switch mid-request neither renders nor stores the wrong owner's data.
 */
object GuardianSos {

    const val MAX_RECONCILE = 20
    private const val PARALLEL_CHECKS = 4

    private val TERMINAL_STATES = setOf("cancelled", "resolved")

    /** "userId:eventId" keys of events currently being reconciled. */
    internal val reconciling = ConcurrentHashMap.newKeySet<String>()

    /** The current session, read fresh. */
    internal fun session(context: Context) = SessionManager.getSession(context)

    /** The server alert id when it names a canonical event, else the sender's escalation id. */
    fun alertIdFor(sender: String, serverAlertId: String?): String =
        serverAlertId?.takeIf { isCanonicalSosEvent(sosEventIdOf(it)) } ?: SosEscalations.idFor(sender)

    /**
     * Pull the server state and record the acknowledgement. Returns null on ANY error,
     * for a non-canonical id, or if the session changed mid-flight.
     */
    suspend fun fetchAndConfirm(context: Context, eventId: String): SosEventDto? {
        val s = session(context) ?: return null
        return fetchAndConfirmAs(context, s, eventId)
    }

    /** [fetchAndConfirm] pinned to the session [s]. */
    internal suspend fun fetchAndConfirmAs(context: Context, s: SessionManager.Session, eventId: String): SosEventDto? {
        // Both checks run before any network call, so a request begun under a stale session does
        // no i/o at all.
        if (!isCanonicalSosEvent(eventId) || session(context) != s) return null
        return try {
            // Rebind so the confirmation is recorded against the caller's owner.
            SosStateStore.bind(context, s.userId)
            val api = SosApi.create()
            val res = api.get(SosApi.bearer(s.token), eventId)
            if (!res.isSuccessful) {
                // Access dropped or event gone: forget it, and close it locally if the
                // server reports a terminal state.
                if (session(context) == s && res.code() in setOf(403, 404)) {
                    SosStateStore.forgetGuarded(eventId)
                    reconcileTerminal(context, s, api, eventId)
                }
                return null
            }
            val advertised = res.body() ?: return null
            if (session(context) != s) return null
            onServerView(context, advertised)

            // Only an open event is receipted.
            if (advertised.active) {
                val ack = api.receipt(SosApi.bearer(s.token), eventId, SosReceiptRequest("received"))
                ack.body()?.let { view ->
                    if (session(context) == s) onServerView(context, view)
                }
            }
            // Prefer the stored copy, which already has the receipt view merged in. Fall back to
            // the fetched body when nothing is stored under this id.
            SosStateStore.guarded.value[eventId] ?: advertised
        } catch (c: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops. Every other exception becomes
            // null.
            throw c
        } catch (_: Exception) { null }
    }

    private suspend fun reconcileTerminal(
        context: Context,
        s: SessionManager.Session,
        api: SosApi,
        eventId: String,
    ) {
        val status = try {
            api.status(SosApi.bearer(s.token), eventId).takeIf { it.isSuccessful }?.body()
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) { null } ?: return
        val state = terminalStateToApply(eventId, status) ?: return
        if (session(context) == s) onClosed(context, eventId, state, null)
    }

    /** The terminal state to apply for [eventId], or null unless [status] is a closed view of that event. */
    internal fun terminalStateToApply(eventId: String, status: SosStatusDto?): String? =
        status?.takeIf {
            // The id match ignores case. A view counts as closed only if it is inactive and its
            // state is "cancelled" or "resolved".
            isCanonicalSosEvent(eventId) && it.id.equals(eventId, ignoreCase = true) &&
                !it.active && it.state in TERMINAL_STATES
        }?.state

    internal fun terminalNotice(eventId: String?, state: String?): Pair<String, String>? {
        if (isCanonicalSosEvent(eventId) && state in TERMINAL_STATES) {
            return eventId!! to state!!
        }
        return null
    }

    /** Lower-cased ids of incoming alerts still open for [account] and not dismissed. */
    internal fun unresolvedIncoming(app: Context, account: String): List<String> {
        val fromStore = SosStateStore.guarded.value.values
            .filter { it.active && !it.owner.id.equals(account, ignoreCase = true) }
            .map { it.id }
        return (fromStore + SosAlarmService.pendingEventIds(app, account))
            .filter { isCanonicalSosEvent(it) }
            .map { it.lowercase(Locale.ROOT) }
            .distinct()
            .filter { !DismissedSosAlerts.containsEvent(app, account, it) }
    }

    /** Announce the close of listed events that this device held before and that are now terminal. */
    fun closeListedTerminal(
        context: Context,
        s: SessionManager.Session,
        listed: Collection<SosEventDto>,
        heldBefore: Collection<String>,
    ) {
        val app = context.applicationContext
        val held = heldBefore.map { it.lowercase(Locale.ROOT) }.toSet()
        for (dto in listed) {
            // Once the session changes, no further events in the list are announced.
            if (session(app) != s) break
            // Only events this user watches as guardian or recipient are announced. Events the
            // user owns are skipped.
            if (dto.viewer_role !in setOf("guardian", "recipient") ||
                dto.owner.id.equals(s.userId, ignoreCase = true)
            ) continue
            // Ids are lower-cased before matching against held, which is lower-cased too.
            val (id, state) = terminalNotice(dto.id.lowercase(Locale.ROOT), dto.state) ?: continue
            if (id in held && !DismissedSosAlerts.containsEvent(app, s.userId, id)) {
                onClosed(app, id, state, dto.owner.username)
            }
        }
    }

    /** Re-fetch a batch of unresolved incoming alerts that the server list did not include. */
    suspend fun reconcileMissingIncoming(
        context: Context,
        s: SessionManager.Session,
        listed: Collection<String>,
    ): ReconcileOutcome {
        val app = context.applicationContext
        if (session(app) != s) return ReconcileOutcome(0, 0)
        val listedIds = listed.map { it.lowercase(Locale.ROOT) }.toSet()
        // Sorting gives a stable order, so the stored cursor means the same position on every
        // pass.
        val missing = unresolvedIncoming(app, s.userId).filter { it !in listedIds }.sorted()
        if (missing.isEmpty()) return ReconcileOutcome(0, 0)

        // Resume after the last id checked, so successive passes rotate through the backlog.
        val prefs = app.getSharedPreferences("famsafe_sos_reconcile_" + s.userId, Context.MODE_PRIVATE)
        val after = prefs.getString("after", null)
        val ordered = if (after == null) {
            missing
        } else {
            // For example, with missing [a, b, c, d] and after = b, the order is [c, d, a, b]. Ids
            // past the cursor come first, then it wraps around.
            missing.filter { it > after } + missing.filter { it <= after }
        }
        val batch = ordered.take(MAX_RECONCILE)
        // batch is never empty here, because missing was non-empty. The cursor is committed before
        // the checks, so a cancelled pass still advances.
        prefs.edit().putString("after", batch.last()).commit()

        // At most PARALLEL_CHECKS fetches run at once. The coroutineScope waits for all of them
        // before returning.
        val gate = Semaphore(PARALLEL_CHECKS)
        coroutineScope {
            for (eventId in batch) {
                launch {
                    gate.withPermit {
                        if (session(app) != s) return@withPermit
                        val key = "${s.userId}:$eventId"
                        // add is false when another pass already holds this user and event, so the
                        // duplicate is skipped. The finally block releases the key even on failure
                        // or cancellation.
                        if (reconciling.add(key)) {
                            try {
                                fetchAndConfirmAs(app, s, eventId)
                            } finally {
                                reconciling.remove(key)
                            }
                        }
                    }
                }
            }
        }
        // For example, 27 missing ids give checked 20 and remaining 7.
        return ReconcileOutcome(batch.size, missing.size - batch.size)
    }

    suspend fun markViewed(context: Context, eventId: String): Boolean =
        call(context, eventId) { api, auth ->
            api.receipt(auth, eventId, SosReceiptRequest("viewed")).body()
        }

    suspend fun respond(context: Context, eventId: String, responding: Boolean): Boolean =
        call(context, eventId) { api, auth ->
            api.respond(auth, eventId, SosRespondRequest(responding)).body()
        }

    suspend fun resolve(context: Context, eventId: String): Boolean =
        call(context, eventId) { api, auth ->
            api.resolve(auth, eventId).body()?.event
        }

    /** Run [work] against the current session and apply its view; false on any failure or session change. */
    private suspend fun call(
        context: Context,
        eventId: String,
        work: suspend (SosApi, String) -> SosEventDto?,
    ): Boolean {
        if (!isCanonicalSosEvent(eventId)) return false
        val s = session(context) ?: return false
        return try {
            val view = work(SosApi.create(), SosApi.bearer(s.token)) ?: return false
            if (session(context) != s) return false
            onServerView(context, view)
            true
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) { false }
    }

    fun onServerView(context: Context, view: SosEventDto) {
        val app = context.applicationContext
        // The store is bound to whoever is signed in now, not to a pinned session.
        val me = SessionManager.getUserId(app) ?: return
        SosStateStore.bind(app, me)
        // changed is later passed as the flag that decides whether a close notice is shown.
        val changed = SosStateStore.apply(app, view)
        // For the owner's own event, only the status notification is refreshed. Alarms are never
        // closed here.
        if (view.viewer_role == "owner") {
            SosStatusNotification.show(app)
            return
        }
        if (view.viewer_role in setOf("guardian", "recipient") && !view.active) {
            closeAlarm(app, me, view, changed)
        }
    }

    fun onClosed(context: Context, eventId: String, state: String, senderName: String?) {
        val app = context.applicationContext
        val me = SessionManager.getUserId(app)
        if (me == null || !isCanonicalSosEvent(eventId)) return
        // The event is marked dismissed before the broadcast. setPackage keeps the close broadcast
        // inside this app.
        DismissedSosAlerts.markEvent(app, me, eventId)
        app.sendBroadcast(
            Intent("com.melrelia.messagingapp.SOS_CLOSE_EVENT")
                .setPackage(app.packageName)
                .putExtra("event_id", eventId)
                .putExtra("owner_id", me),
        )
        announce(app, eventId, state, senderName)
    }

    private fun closeAlarm(app: Context, me: String, view: SosEventDto, announce: Boolean) {
        DismissedSosAlerts.markEvent(app, me, view.id)
        app.sendBroadcast(
            Intent("com.melrelia.messagingapp.SOS_CLOSE_EVENT")
                .setPackage(app.packageName)
                .putExtra("event_id", view.id)
                .putExtra("owner_id", me),
        )
        if (announce) announce(app, view.id, view.state, view.owner.username)
    }

    private fun announce(app: Context, eventId: String, state: String, name: String?) {
        // With no sender name, a generic label is used.
        val who = name ?: "Your family member"
        val text = if (state == "cancelled") {
            "$who cancelled their SOS (false alarm)."
        } else {
            "$who's SOS has been resolved."
        }
        SosAlarmPermissions.ensureChannel(app)
        val notification = NotificationCompat.Builder(app, "sos_alarm_playback_v1")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("SOS closed")
            .setContentText(text)
            .setAutoCancel(true)
            .setSilent(true)
            .build()
        runCatching {
            // Hashing the key gives each event a fixed id, so a repeat notice replaces the earlier
            // one. Any exception from notify is dropped.
            NotificationManagerCompat.from(app).notify("sos-closed:$eventId".hashCode(), notification)
        }
    }

    fun directionsIntent(latitude: Double, longitude: Double): Intent =
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$latitude,$longitude"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    data class ReconcileOutcome(val checked: Int, val remaining: Int)
}
