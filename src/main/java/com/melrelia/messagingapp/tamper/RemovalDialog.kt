/*
 * Shows the secure-flagged dialog that walks a child through turning off uninstall protection,
 * either by asking a guardian for approval or by entering a guardian PIN, and then points them to
 * Android's app settings. RemovalDialog keeps its screen state in Compose state keyed on the
 * session and policy version, and moves between the Choose, Request, Pin and Done steps as server
 * results come back. Every network action goes through runRemoval, which allows one job at a time
 * and registers it with TamperOverlay. Each result is applied only if TamperOverlay.ticket() still
 * matches the ticket taken before the call, so a torn-down panel ignores late answers. A
 * background effect reloads the latest request whenever RemovalRequests.signals changes, and a
 * timer raises that signal after a pending request or an approval expires.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.components.FamSafeTertiaryButton
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.ui.theme.surface
import com.melrelia.messagingapp.utils.SessionManager
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// A pending or approved request opens straight on the request view.
fun removalStartStep(request: RemovalRequest?): RemovalStep =
    if (request?.state == "pending" || request?.state == "approved") RemovalStep.Request else RemovalStep.Choose

/**
 * Lets the child ask a guardian to allow removal or enter a guardian PIN. The dialog window
 * is secure-flagged.
 */
@Composable
internal fun RemovalDialog(
    context: Context,
    session: SessionManager.Session,
    policy: ProtectionPolicy,
    onChanged: () -> Unit,
) {
    // Scope tied to this composition; jobs launched from runRemoval are also handed to
    // TamperOverlay so teardown can cancel them.
    val scope = rememberCoroutineScope()
    // Every remembered value below is keyed on this pair, so a new session or a new policy version
    // resets the whole dialog to an unloaded Choose step with no PIN and no error.
    val key = session to policy.version
    // Starts on Choose; the first successful load may move it to Request, and buttons move it
    // between the other steps.
    var step by remember(key) { mutableStateOf(RemovalStep.Choose) }
    // Latest request from the server, or null when none exists or one was just used or withdrawn;
    // the Request step picks its view from this request's state.
    var request by remember(key) { mutableStateOf<RemovalRequest?>(null) }
    // False until the first Ok load, which lets the background load choose a start step only once
    // rather than on every reload.
    var loaded by remember(key) { mutableStateOf(false) }
    // True while a runRemoval job runs; it blocks a second job and disables or spins the action
    // buttons.
    var busy by remember(key) { mutableStateOf(false) }
    // Message shown in coral under the current step; runRemoval clears it when an action starts,
    // and the PIN field clears it on every edit.
    var error by remember(key) { mutableStateOf<String?>(null) }
    // PIN digits held only in this state; closeRemoval, Back and a successful verify all reset it
    // to empty.
    var pin by remember(key) { mutableStateOf("") }
    // Each new value restarts the loading effect below, so any caller of RemovalRequests.signal()
    // makes the dialog reload.
    val signal by RemovalRequests.signals.collectAsState()

    // Clears the typed PIN and dismisses the overlay.
    fun closeRemoval() {
        // The PIN is cleared before dismissing so the digits do not outlive the panel in
        // remembered state.
        pin = ""
        TamperOverlay.dismiss(context)
    }

    // Runs one action at a time. The overlay's ticket lets teardown cancel the job and lets
    // results that arrive for an older panel be dropped.
    fun runRemoval(block: suspend (Long) -> Unit) {
        // A tap that arrives while a job is running is ignored rather than queued.
        if (busy) return
        busy = true
        error = null
        // Ticket taken before the work starts; the blocks compare it with TamperOverlay.ticket()
        // after each await to learn whether the overlay moved on meanwhile.
        val ticket = TamperOverlay.ticket()
        // Started lazily so that TamperOverlay.track holds the job before any of its body runs,
        // which lets teardown cancel it from the very start.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block(ticket)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled job ends quietly instead of showing the
                // generic error.
                throw e
            } catch (_: Exception) {
                // Any other failure from a block becomes this one message; the specific causes are
                // not shown.
                error = "Something went wrong. Try again."
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons never stay
                // disabled after a job ends.
                busy = false
            }
        }
        // Registered before start, as described above; start() then begins the block.
        TamperOverlay.track(ticket, job)
        job.start()
    }

    // (Re)load whenever the signal changes; a stale result closes the dialog.
    LaunchedEffect(key, signal) {
        // Same ticket check as runRemoval, because this load runs outside it and is not tracked or
        // gated by busy.
        val ticket = TamperOverlay.ticket()
        // The load runs on the IO dispatcher; the state writes after it run back on the effect's
        // own context.
        val result = withContext(Dispatchers.IO) { RemovalRequests.loadLatest(context, session) }
        // A changed ticket means the overlay was replaced or dismissed while loading, so the
        // result is dropped.
        if (TamperOverlay.ticket() != ticket) return@LaunchedEffect
        // Only Ok and Stale act here; Refused and Offline from a background load leave the current
        // view and error as they were.
        when (result) {
            is RemovalRequests.Result.Ok -> {
                // Read before loaded is set, so it is true only for the first successful load
                // under the current key.
                val firstLoad = !loaded
                request = result.request
                loaded = true
                // Land straight on the pending/approved view when there is one.
                if (firstLoad && step == RemovalStep.Choose) step = removalStartStep(result.request)
            }
            // Stale closes the dialog without an error message.
            RemovalRequests.Result.Stale -> closeRemoval()
            else -> Unit
        }
    }

    // Signal shortly after a pending request or an approval expires so the panel reloads.
    LaunchedEffect(request?.id, request?.state) {
        // With no request there is nothing to expire, so no timer runs.
        val current = request ?: return@LaunchedEffect
        // Pending requests expire at expires_at and approvals at grant_expires_at; any other
        // state, or a missing grant time, means no timer.
        val target = when (current.state) {
            "pending" -> current.expires_at
            "approved" -> current.grant_expires_at
            else -> null
        } ?: return@LaunchedEffect
        // The wait is the time left, held between one second and twenty minutes, plus one more
        // second; for example 5 minutes left waits 301 s, an already passed time waits 2 s, and 2
        // hours left waits 20 min 1 s.
        delay((target - System.currentTimeMillis()).coerceIn(1_000L, 20 * 60_000L) + 1_000L)
        // Bumps the signal that the loading effect watches, so the panel reloads and shows the
        // server's new state.
        RemovalRequests.signal()
    }

    // Back presses and outside taps close through closeRemoval, so the PIN is cleared the same way
    // as with the buttons.
    Dialog(
        onDismissRequest = { closeRemoval() },
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        // The test tag lets UI tests find the dialog's surface.
        Surface(
            modifier = Modifier.testTag("removal_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = surface,
        ) {
            // Scrollable because the explanations can be taller than the screen on small devices.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title follows the step alone; the Request step's body then varies by request
                // state.
                Text(
                    when (step) {
                        RemovalStep.Choose -> "Removing FamSafe"
                        RemovalStep.Pin -> "Enter parent's PIN"
                        RemovalStep.Request -> "Permission from parent"
                        RemovalStep.Done -> "Uninstall protection is off"
                    },
                    color = obsidian,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // One branch per step; Request further splits on the loaded request's state.
                when (step) {
                    RemovalStep.Choose -> {
                        Text("FamSafe protection is managed by your parent or guardian. You can request approval to remove protection or enter an authorised guardian PIN.")
                        Text(
                            "What approval changes: FamSafe switches off its Device Administrator registration on this phone for 15 minutes, so Android's normal uninstall works without the extra confirmation step. FamSafe does not lock Android Settings, and it cannot stop every way of removing an app. If protection is switched off without approval, your guardian may be told.",
                            color = slate,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Shows the last failure from the request button, such as a refusal
                        // message or the offline notice.
                        error?.let { Text(it, color = coral) }
                        // Asks for approval, then moves to the view that matches the server's
                        // answer.
                        FamSafePrimaryButton(
                            text = "Request permission from parent",
                            onClick = {
                                runRemoval { ticket ->
                                    // Reload after asking so the panel shows the server's
                                    // current state.
                                    val result = RemovalRequests.request(context, session)
                                    // Only a successful request is followed by a reload; Refused,
                                    // Offline or Stale from the request pass straight through as
                                    // the final result.
                                    val settled = if (result is RemovalRequests.Result.Ok) {
                                        RemovalRequests.loadLatest(context, session)
                                    } else {
                                        result
                                    }
                                    // Checked once after both network calls, so neither result is
                                    // applied to a panel that was torn down.
                                    if (TamperOverlay.ticket() != ticket) return@runRemoval
                                    when (settled) {
                                        is RemovalRequests.Result.Ok -> {
                                            request = settled.request
                                            loaded = true
                                            // Typically the new request is pending, which lands on
                                            // the Request view; if the reloaded state is anything
                                            // else, the dialog stays on Choose.
                                            step = removalStartStep(settled.request)
                                            // The caller is told after the local state has been
                                            // updated.
                                            onChanged()
                                        }
                                        is RemovalRequests.Result.Refused -> error = settled.message
                                        // Offline keeps the child on Choose with this message so
                                        // they can retry.
                                        RemovalRequests.Result.Offline ->
                                            error = "No connection. Please try again when you are online."
                                        // Stale closes the panel, as in the other result handlers.
                                        RemovalRequests.Result.Stale -> closeRemoval()
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().testTag("removal_request"),
                            enabled = !busy,
                            loading = busy,
                        )
                        // Moves to the PIN step locally; no network call happens until the PIN is
                        // verified.
                        FamSafeSecondaryButton(
                            text = "Enter parent's PIN",
                            onClick = {
                                error = null
                                step = RemovalStep.Pin
                            },
                            modifier = Modifier.fillMaxWidth().testTag("removal_pin"),
                            enabled = !busy,
                        )
                        // Not disabled while busy, so the child can always leave; closing goes
                        // through the overlay, which the runRemoval comment says can cancel a
                        // tracked job.
                        FamSafeTertiaryButton(
                            text = "Cancel",
                            onClick = { closeRemoval() },
                            modifier = Modifier.fillMaxWidth().testTag("removal_cancel"),
                        )
                        // Shown on the Choose step below the buttons.
                        Text(
                            "Emergency calls and Android's own settings always stay available.",
                            color = slate,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Covers pending, approved, and every other state including a null request.
                    RemovalStep.Request -> {
                        // Summary line for the current request; the text comes from
                        // removalStatusText.
                        Text(
                            text = removalStatusText(request),
                            modifier = Modifier.testTag("removal_status"),
                            fontWeight = FontWeight.Medium,
                        )
                        // Applies a fetched result unless the panel was torn down meanwhile.
                        fun classify(ticket: Long, result: RemovalRequests.Result, offline: String) {
                            // Same stale-ticket check as the other handlers, shared by the buttons
                            // that use classify.
                            if (TamperOverlay.ticket() != ticket) return
                            // An Ok result only replaces the request; the step stays Request and
                            // the view changes through the new request's state.
                            when (result) {
                                is RemovalRequests.Result.Ok -> {
                                    request = result.request
                                    loaded = true
                                }
                                is RemovalRequests.Result.Refused -> error = result.message
                                RemovalRequests.Result.Offline -> error = offline
                                RemovalRequests.Result.Stale -> closeRemoval()
                            }
                        }
                        // Read once into a local val so the branches below can use its fields and
                        // so the button lambdas act on the request that was on screen.
                        val current = request
                        when {
                            // A request is waiting for a guardian's answer.
                            current?.state == "pending" -> {
                                Text(
                                    "Sent to your guardians at ${clock(current.created_at)}. If nobody answers, it expires at ${clock(current.expires_at)}. You can close this and come back; the answer also appears under Uninstall protection.",
                                    color = slate,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Shows errors from checking or withdrawing.
                                error?.let { Text(it, color = coral) }
                                // A manual reload for when the child does not want to wait for the
                                // expiry timer or a signal.
                                FamSafeSecondaryButton(
                                    text = "Check for an answer",
                                    onClick = {
                                        runRemoval { ticket ->
                                            classify(
                                                ticket,
                                                withContext(Dispatchers.IO) {
                                                    // Unlike the request button, this load is wrapped in
                                                    // the IO dispatcher explicitly.
                                                    RemovalRequests.loadLatest(context, session)
                                                },
                                                "No connection. The status shown may be out of date.",
                                            )
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy,
                                    loading = busy,
                                )
                                // Withdraws the pending request; colored coral to set it apart
                                // from the other actions.
                                FamSafeTertiaryButton(
                                    text = "Cancel this request",
                                    onClick = {
                                        val pending = current
                                        runRemoval { ticket ->
                                            // Withdraws the request that was on screen; a clean
                                            // withdrawal closes the panel.
                                            val result = RemovalRequests.withdraw(context, session, pending)
                                            // A result for a torn-down panel is dropped before any
                                            // state changes.
                                            if (TamperOverlay.ticket() != ticket) return@runRemoval
                                            when (result) {
                                                is RemovalRequests.Result.Ok -> {
                                                    // Cleared locally so nothing shows the withdrawn
                                                    // request; the caller is told before the panel
                                                    // closes.
                                                    request = null
                                                    loaded = true
                                                    onChanged()
                                                    closeRemoval()
                                                }
                                                is RemovalRequests.Result.Refused -> error = result.message
                                                RemovalRequests.Result.Offline ->
                                                    error = "No connection. Please try again when you are online."
                                                // Stale closes the panel here too.
                                                RemovalRequests.Result.Stale -> closeRemoval()
                                            }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().testTag("removal_withdraw"),
                                    enabled = !busy,
                                    textColor = coral,
                                )
                                // Closes the panel and leaves the request pending on the server.
                                FamSafeTertiaryButton(
                                    text = "Close",
                                    onClick = { closeRemoval() },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            // A guardian approved; the child can now use the approval.
                            current?.state == "approved" -> {
                                // The expiry sentence is added only when the approval carries a
                                // grant_expires_at time.
                                Text(
                                    "Using this approval switches off Device Administrator on this phone straight away. FamSafe cannot switch it back on by itself: turning protection on again needs your agreement on Android's own screen. After that you can uninstall FamSafe from Android's app settings." +
                                        (current.grant_expires_at
                                            ?.let { " The approval can be used once, until ${clock(it)}." }
                                            .orEmpty()),
                                    color = slate,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                error?.let { Text(it, color = coral) }
                                // Uses the approval on screen, with the current policy, to turn
                                // protection off.
                                FamSafePrimaryButton(
                                    text = "Turn off uninstall protection now",
                                    onClick = {
                                        runRemoval { ticket ->
                                            when (RemovalRequests.use(context, session, policy, current)) {
                                                // The approval was used, so it is cleared locally
                                                // and the dialog moves to Done.
                                                UseResult.Enabled -> {
                                                    // Cleared because the text above says the approval
                                                    // can be used once.
                                                    request = null
                                                    loaded = true
                                                    error = null
                                                    onChanged()
                                                    // Done is set last, after the caller has been told.
                                                    step = RemovalStep.Done
                                                }
                                                // Offline keeps the approved view so the child can
                                                // retry.
                                                UseResult.Offline -> error = "No connection. Please try again."
                                                // A refusal may mean the approval ran out or a local
                                                // step failed, so the request is reloaded to tell
                                                // the two apart.
                                                UseResult.Refused -> {
                                                    // Reload first: the approval may simply have
                                                    // expired.
                                                    val fresh = RemovalRequests.loadLatest(context, session)
                                                    // The ticket is checked here, after the reload and
                                                    // before its result is applied.
                                                    if (TamperOverlay.ticket() != ticket) return@runRemoval
                                                    when (fresh) {
                                                        is RemovalRequests.Result.Ok -> {
                                                            request = fresh.request
                                                            loaded = true
                                                            // For example, if the reload shows a new pending
                                                            // request the step stays Request; if it shows
                                                            // denied, expired or nothing, removalStartStep sends
                                                            // the dialog back to Choose.
                                                            if (fresh.request?.state != "approved") {
                                                                step = removalStartStep(fresh.request)
                                                                error = "That approval has run out. If protection is still on, you can request permission again."
                                                            } else {
                                                                // The server still shows an approval, so the failure
                                                                // is treated as local; removalNextStepText supplies
                                                                // the guidance, or this fallback if it returns null.
                                                                error = removalNextStepText(
                                                                    RemovalState.Approved,
                                                                    enabling = false,
                                                                ) ?: "Could not switch uninstall protection off on this phone. Try again."
                                                            }
                                                        }
                                                        // Offline on the reload leaves the approved view and
                                                        // shows this retry message.
                                                        RemovalRequests.Result.Offline ->
                                                            error = "No connection. Please try again."
                                                        // Stale closes the panel as elsewhere.
                                                        RemovalRequests.Result.Stale -> closeRemoval()
                                                        is RemovalRequests.Result.Refused -> error = fresh.message
                                                    }
                                                }
                                            }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().testTag("removal_use"),
                                    enabled = !busy,
                                    loading = busy,
                                )
                                // Leaves the approval unused on the server and closes the panel.
                                FamSafeTertiaryButton(
                                    text = "Not now",
                                    onClick = { closeRemoval() },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            else -> {
                                // denied or expired: nothing is open, so ask again.
                                error?.let { Text(it, color = coral) }
                                // Sends a new request; unlike the Choose button, it applies the
                                // returned request directly without a follow-up reload.
                                FamSafePrimaryButton(
                                    text = "Ask again",
                                    onClick = {
                                        runRemoval { ticket ->
                                            val result = RemovalRequests.request(context, session)
                                            // Late results for an old panel are dropped.
                                            if (TamperOverlay.ticket() != ticket) return@runRemoval
                                            when (result) {
                                                is RemovalRequests.Result.Ok -> {
                                                    // The step stays Request, and the view below follows
                                                    // the new request's state, typically pending.
                                                    request = result.request
                                                    loaded = true
                                                    onChanged()
                                                }
                                                is RemovalRequests.Result.Refused -> error = result.message
                                                // Offline keeps this view with a retry message.
                                                RemovalRequests.Result.Offline ->
                                                    error = "No connection. Please try again when you are online."
                                                // Stale closes the panel here as well.
                                                RemovalRequests.Result.Stale -> closeRemoval()
                                            }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy,
                                    loading = busy,
                                )
                                // Offers the PIN route from this view as well, since no request is
                                // open.
                                FamSafeSecondaryButton(
                                    text = "Enter parent's PIN",
                                    onClick = {
                                        error = null
                                        step = RemovalStep.Pin
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy,
                                )
                                // Closes the panel without sending a new request.
                                FamSafeTertiaryButton(
                                    text = "Close",
                                    onClick = { closeRemoval() },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                    // The PIN route, which needs no open request.
                    RemovalStep.Pin -> {
                        // Explains to the child where a guardian gets the PIN.
                        Text("Ask a parent or guardian for a one-time PIN from their FamSafe app or the FamSafe website. FamSafe checks it with the server; it is never stored on this phone.")
                        // Tells the child what a correct PIN does before they enter it.
                        Text(
                            "A correct PIN switches off Device Administrator on this phone straight away and allows FamSafe changes for 15 minutes. FamSafe cannot switch it back on by itself: turning protection on again needs your agreement on Android's own screen.",
                            color = slate,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Each edit keeps only digits and at most eight of them, so pasting "12-34
                        // 5678 9" leaves 12345678; any old error is cleared as the child types.
                        OutlinedTextField(
                            value = pin,
                            onValueChange = {
                                pin = it.filter(Char::isDigit).take(8)
                                error = null
                            },
                            modifier = Modifier.fillMaxWidth().testTag("removal_pin_field"),
                            label = { Text("PIN") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                        // Tagged separately so tests can check the PIN error apart from the other
                        // messages.
                        error?.let {
                            Text(
                                it,
                                color = coral,
                                modifier = Modifier.testTag("removal_pin_error"),
                            )
                        }
                        // Enabled only when exactly eight digits are entered; the PIN is copied at
                        // tap time so edits made during verification do not change what is sent.
                        FamSafePrimaryButton(
                            text = "Verify PIN",
                            onClick = {
                                val credential = pin
                                runRemoval { ticket ->
                                    when (RemovalRequests.verifyPin(context, session, policy, credential)) {
                                        // A correct PIN moves the dialog to Done.
                                        UseResult.Enabled -> {
                                            // The PIN is cleared as soon as it has been accepted.
                                            pin = ""
                                            error = null
                                            onChanged()
                                            step = RemovalStep.Done
                                        }
                                        // Offline keeps the PIN so the child can retry.
                                        UseResult.Offline -> error = "No connection. Please try again."
                                        // The message comes from removalNextStepText for the
                                        // parent-PIN state; if it returns null, no error is shown.
                                        UseResult.Refused -> {
                                            // The enabling flag is false because protection is
                                            // being turned off.
                                            error = removalNextStepText(
                                                RemovalState.AwaitingParentPin,
                                                enabling = false,
                                            )
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().testTag("removal_pin_verify"),
                            enabled = !busy && pin.length == 8,
                            loading = busy,
                        )
                        // Returns to Request when a pending or approved request is loaded,
                        // otherwise to Choose, with the PIN and error cleared.
                        FamSafeTertiaryButton(
                            text = "Back",
                            onClick = {
                                pin = ""
                                error = null
                                step = removalStartStep(request)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        )
                        // Closes without verifying; closeRemoval also clears the PIN.
                        FamSafeTertiaryButton(
                            text = "Cancel",
                            onClick = { closeRemoval() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Reached only after a successful approval use or PIN check.
                    RemovalStep.Done -> {
                        // Confirms to the child what changed on the phone.
                        Text("A guardian approved this. Device Administrator is now off on this phone and FamSafe changes are allowed for 15 minutes.")
                        // States that removal is left to the child through Android's own settings.
                        Text(
                            "To remove FamSafe, open Android's app settings and choose Uninstall. FamSafe does not uninstall itself. If you keep FamSafe, protection stays off until you agree to Android's Device Administrator screen again.",
                            color = slate,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // A failed attempt to open settings reports here; the button stays
                        // enabled so it can be tried again.
                        error?.let { Text(it, color = coral) }
                        // Opens this app's details page in Android settings through a package URI
                        // built from the app's own package name.
                        FamSafePrimaryButton(
                            text = "Open Android app settings",
                            onClick = {
                                try {
                                    // startActivity can throw when no activity handles the intent,
                                    // which the catch below turns into a message.
                                    context.startActivity(
                                        Intent(
                                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:${context.packageName}"),
                                        ),
                                    )
                                    // The panel closes only after the settings screen was opened.
                                    closeRemoval()
                                } catch (_: Exception) {
                                    // The panel stays open, with a message telling the child how
                                    // to reach the screen by hand.
                                    error = "Android could not open app settings. Open Settings → Apps → FamSafe yourself."
                                }
                            },
                            modifier = Modifier.fillMaxWidth().testTag("removal_open_settings"),
                        )
                        // Closes the panel; protection stays off, as the text above explains.
                        FamSafeTertiaryButton(
                            text = "Done",
                            onClick = { closeRemoval() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Formats an epoch-millisecond time as a short time of day in the device's default locale and time
 * zone; no date is shown.
 */
private fun clock(at: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(at))
