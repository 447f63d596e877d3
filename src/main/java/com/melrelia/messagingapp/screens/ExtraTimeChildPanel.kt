package com.melrelia.messagingapp.screens

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.melrelia.messagingapp.components.ExtraTimePanelState
import com.melrelia.messagingapp.components.ExtraTimeRequestPanel
import com.melrelia.messagingapp.components.RequestPresentation
import com.melrelia.messagingapp.extratime.ActiveGrant
import com.melrelia.messagingapp.extratime.ChildExtraTimeState
import com.melrelia.messagingapp.extratime.ExtraTimeRequestDto
import com.melrelia.messagingapp.extratime.ExtraTimeRules
import com.melrelia.messagingapp.extratime.ExtraTimeSettingsDto
import com.melrelia.messagingapp.extratime.ExtraTimeSync
import com.melrelia.messagingapp.extratime.RequestSubject
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.TrustedClock

import kotlin.math.min

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun childPanelState(
    subject: RequestSubject,
    settings: ExtraTimeSettingsDto,
    latest: ExtraTimeRequestDto?,
    grant: ActiveGrant?,
    local: LocalSend,
    selected: Int,
    reason: String?,
    trustedNow: Long,
    wallNow: Long,
    retainLatest: Boolean = false,
): ExtraTimePanelState {
    // Only durations within 1..max_minutes are offered; e.g. [5, 30, 90] with max 60 gives [5,
    // 30]. If none fit, one choice remains: 15, or max_minutes when that is smaller (max 10 gives
    // [10]).
    val durations = settings.durations.filter { it in 1..settings.max_minutes }.ifEmpty { listOf(min(15, settings.max_minutes)) }
    var state = ExtraTimePanelState(
        title = when (subject.kind) {
            "routine_lock" -> "Ask to unlock for a while"
            "device_limit" -> "Ask for more phone time"
            "manual_lock" -> "Ask to unlock for a while"
            "category" -> "Ask for more time on these apps"
            else -> "Ask for more time on ${subject.label}"
        },
        durations = durations,
        selected = selected,
        allowCustom = settings.allow_custom,
        maxMinutes = settings.max_minutes,
        reason = reason,
    )
    // Older than an hour a request stops being shown, unless it is retained
    // or its grant is still active.
    val shownLatest = latest?.takeIf { retainLatest || (it.created_at ?: 0L) > wallNow - RECENT_MS || (grant?.activeAt(trustedNow) == true) }
    val message = ExtraTimeRules.childMessage(shownLatest, grant, trustedNow)
    // Order matters: a send in progress hides every server state, and server states come before a
    // local failure, so a synced answer replaces a stale error.
    state = when {
        local is LocalSend.Sending -> state.copy(status = RequestPresentation.Sending, message = "Sending…", canSend = false)
        shownLatest?.state == "pending" -> state.copy(status = RequestPresentation.Pending, message = message, canSend = false, canCancel = true)
        shownLatest?.state == "approved" && grant?.activeAt(trustedNow) == true ->
            state.copy(status = RequestPresentation.Approved, message = message, canSend = false)
        // The server reports the grant active, but the restrictions do not yet hold it as active,
        // so this still reads as waiting rather than approved.
        shownLatest?.state == "approved" && shownLatest.grant?.state == "active" ->
            state.copy(status = RequestPresentation.Pending, message = message, canSend = false)
        local is LocalSend.Failed -> state.copy(status = RequestPresentation.Error, message = local.message)
        shownLatest?.state == "declined" -> state.copy(status = RequestPresentation.Denied, message = message)
        shownLatest != null -> state.copy(status = RequestPresentation.None, message = message)
        else -> state
    }
    return state
}

/**
 * The subject a request would be made for, or null when nothing is in the way.
 * A manual lock, a routine lock and a daily limit have no package, so the caller
 * passes the reason explicitly for those and the package is resolved here for the rest.
 */
fun currentSubject(pkg: String?, appName: String, lockReason: String? = null): RequestSubject? {
    val state = AppBlockManager.state.value
    if (lockReason != null) {
        return ExtraTimeRules.subjectFor(lockReason, null, appName, null, null, false, null, null)
    }
    val packageName = pkg ?: return null
    val reason = state.blockReason(packageName, TrustedClock.now()) ?: return null
    return ExtraTimeRules.subjectFor(reason, packageName, appName, state.appRules[packageName]?.categoryId, null, false, null, null)
}

/** Whether extra time can be asked for this subject: always until settings have loaded, then only for kinds the parent allowed. */
fun extraTimeAvailable(subject: RequestSubject?, child: ChildExtraTimeState): Boolean {
    if (subject == null) return false
    val allowed = if (!child.loaded) true else subject.kind in child.settings.allowed_kinds
    return allowed
}

/**
 * The child-side panel for asking for extra time on a subject.
 */
@Composable
fun ChildExtraTimeSection(context: Context, subject: RequestSubject, accessRequest: Boolean = false, canSend: () -> Boolean = { true }) {
    val rawChild by ExtraTimeSync.child.collectAsState()
    // A different account on this device must never inherit another child's
    // allowances or live request. Until that account syncs its own state, render empty defaults.
    val myDeviceId = SessionManager.getUserId(context)
    // State with no owner is still used; only state that belongs to another account is swapped for
    // defaults.
    val child = if (rawChild.owner == null || rawChild.owner == myDeviceId) rawChild else ChildExtraTimeState()
    val restrictions by AppBlockManager.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The session seen when the subject was opened; access requests are sent against it.
    val requestSession = remember(subject) { SessionManager.getSession(context) }
    var selected by remember(subject) {
        // Prefers 15 minutes when the parent offers it, else the first offered duration, else 15.
        mutableIntStateOf(child.settings.durations.firstOrNull { it == 15 } ?: child.settings.durations.firstOrNull() ?: 15)
    }
    var reason by remember(subject) { mutableStateOf<String?>(null) }
    var local by remember(subject) { mutableStateOf<LocalSend>(LocalSend.Idle) }
    // Not a time value: it only ticks so that the wall clock and the subject's latest request are
    // read again.
    var clock by remember { mutableLongStateOf(0L) }

    LaunchedEffect(subject) {
        ExtraTimeSync.trigger(context)
        // Poll every 15 seconds while shown, syncing again while the request is pending.
        while (true) {
            delay(15_000L)
            clock++
            val shown = ExtraTimeSync.latestFor(subject, requestSession?.userId)
            if (shown?.state == "pending") ExtraTimeSync.trigger(context)
        }
    }

    // Recomputed whenever the synced child state changes, so a reply shows up without waiting for
    // the next poll.
    val latest = remember(child, subject) { ExtraTimeSync.latestFor(subject, requestSession?.userId) }
    // The grant counts only once the restrictions hold one with the same id; until then the panel
    // cannot show Approved.
    val grant = latest?.grant?.id?.let { id -> restrictions.grants.firstOrNull { it.id == id } }
    // The trusted clock is read on every composition; the wall clock only when
    // the tick, the child state or the restrictions change.
    val liveNow = TrustedClock.now(context)
    val liveWall = remember(clock, child, restrictions) { System.currentTimeMillis() }
    var panel = childPanelState(subject, child.settings, latest, grant, local, selected, reason, liveNow, liveWall, accessRequest)
    if (accessRequest) {
        panel = panel.copy(
            title = "Request access from parent",
            canSend = panel.canSend && canSend(),
        )
    }

    // Typed minutes are clamped to 1..max_minutes from the settings current when the lambda was
    // built.
    val onMinutesChange = remember(child) { { minutes: Int -> selected = minutes.coerceIn(1, child.settings.max_minutes) } }
    val onReasonChange = remember { { text: String? -> reason = text } }
    // The selected minutes and the reason are keys, so a send always uses the latest values.
    // `local` is read through state, so the guard sees its current value without being a key.
    val onSend = remember(subject, accessRequest, requestSession, selected, reason, canSend) { {
        if (local != LocalSend.Sending && canSend()) {
            local = LocalSend.Sending
            scope.launch {
                // Only access requests are bound to the session seen when the subject opened;
                // other requests carry none.
                local = when (val sent = ExtraTimeSync.request(context, subject, selected, reason, expectedSession = if (accessRequest) requestSession else null)) {
                    is ExtraTimeSync.SendResult.Sent -> LocalSend.Idle
                    ExtraTimeSync.SendResult.Offline -> LocalSend.Failed("No connection. Your request was not sent.")
                    is ExtraTimeSync.SendResult.Refused -> LocalSend.Failed(sent.message)
                }
            }
        }
        Unit
    } }
    // Keyed on latest, so cancel targets the request that is currently shown and does nothing when
    // there is none.
    val onCancel = remember(latest) { {
        latest?.id?.let { id -> scope.launch { ExtraTimeSync.cancel(context, id) } }
        Unit
    } }

    ExtraTimeRequestPanel(
        state = panel,
        onDuration = onMinutesChange,
        onReason = onReasonChange,
        onSend = onSend,
        onCancel = onCancel,
        sendLabel = if (accessRequest) "Request access from parent" else null,
    )
}

/**
 * One hour, in milliseconds.
 */
private const val RECENT_MS = 60L * 60L * 1000L
