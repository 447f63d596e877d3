/*
 * Builds the guardian's protection inbox as one scrolling Compose column. It shows a card per
 * child with its reporting state, an optional removal-request card and up to 30 newest events, and
 * it can open two dialogs. Data arrives only through parameters, and every decision leaves through
 * callbacks: onRefresh, onDecide with "approve" or "decline", onEventShown and onClose. Two
 * remembered values, detail and pendingRemoval, decide which dialog is open. Approval is routed
 * through pendingRemoval, so onDecide(request, "approve") is reached only from the confirmation
 * dialog. A focusEvent opens its detail once the inbox is present, and the caller is then told
 * through onEventShown.
 */
package com.melrelia.messagingapp.tamper

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafePageHeading
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.components.FamSafeStatus
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.components.FamSafeTertiaryButton
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.amber
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.charcoal
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.emerald
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

import java.text.DateFormat
import java.util.Date

/**
 * Guardian inbox of protection alerts. Each event is described in plain language by
 * [ProtectionEventText] and carries its observed-vs-server time; nothing is claimed to
 * be running when no recent report exists for the child.
 */
private fun Long.whenText(): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(this))

/**
 * lastSeenAt is compared against each event's time to mark it "New". Both loading and refreshing
 * disable Refresh, and refreshing also disables the request buttons. A non-null status is always
 * drawn as an error that retries through onRefresh. focusChild and focusEvent only reorder the
 * list and preselect a dialog; neither one filters anything.
 */
@Composable
fun ProtectionInboxScreen(
    inbox: ProtectionInbox?,
    lastSeenAt: Long,
    loading: Boolean,
    refreshing: Boolean,
    status: String?,
    focusChild: String?,
    focusEvent: String?,
    onRefresh: () -> Unit,
    onDecide: (RemovalRequest, String) -> Unit,
    onEventShown: () -> Unit,
    onClose: () -> Unit,
) {
    // The event detail dialog: observed time, server receipt, current status, impact, advice.
    var detail by remember { mutableStateOf<Pair<ProtectionInboxChild, ProtectionEvent>?>(null) }

    // A guardian approving uninstall needs an explicit confirmation naming the consequence:
    // protection turns off locally, and restoring it later requires the child.
    var pendingRemoval by remember { mutableStateOf<RemovalRequest?>(null) }
    // Keyed on inbox and focusEvent, so the effect runs again whenever either changes. While
    // focusEvent stays non-null, each new inbox value repeats the lookup and can reopen the
    // dialog, until the caller clears it after onEventShown.
    LaunchedEffect(inbox, focusEvent) {
        if (focusEvent != null && inbox != null) {
            // Flattens children into (child, event) pairs, because the dialog needs the child's
            // issues and reporting state as well as the event. If an event_id were repeated, the
            // first child in server order would win.
            inbox.children.flatMap { child -> child.history.map { child to it } }
                .firstOrNull { it.second.event_id == focusEvent }?.let { detail = it }
            // This runs whenever both values are non-null, even when no event matched. A stale or
            // unknown focusEvent is therefore still reported as handled.
            onEventShown()
        }
    }

    // The whole screen is a single non-lazy scrolling column, so every child card and all of its
    // shown events are composed at once.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp)
            .testTag("protection_inbox"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        FamSafePageHeading(
            title = "Protection alerts",
            subtitle = "Changes reported by your children's phones, and requests to remove FamSafe protection.",
        )

        // The honest precondition: only a running, online phone can report.
        Text(
            text = "Alerts arrive when a phone is online and FamSafe is running. A phone that is off, offline, force-stopped or no longer has FamSafe cannot report, so a quiet list is not proof that nothing changed.",
            style = MaterialTheme.typography.bodySmall,
            color = slate,
        )

        // The status text is always drawn as an error, and its retry is the same onRefresh as the
        // Refresh button.
        status?.let { FamSafeStatus(it, error = true, onRetry = onRefresh) }

        // The child this notification opened floats to the top.
        val children = (inbox?.children ?: emptyList()).sortedByDescending { it.user_id == focusChild }
        // "Loading…" appears only while no inbox has arrived yet. During a later refresh the
        // previous inbox stays on screen, and only the buttons are disabled.
        if (inbox == null && loading) {
            Text("Loading…", color = slate)
        }
        // The empty card needs a loaded inbox with no children. A null inbox that is not loading
        // shows only the status line and the buttons.
        if (inbox != null && children.isEmpty()) {
            FamSafeCard {
                Text(
                    text = "No alerts",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "No protection alerts. After a child links this guardian, their current status reports and events appear here.",
                    color = slate,
                )
            }
        }

        // Children arrive sorted by a Boolean key, and true sorts above false, so the child
        // matching focusChild comes first. The sort is stable, so the rest keep their server
        // order, and a null focusChild moves nothing.
        children.forEach { child ->
            val name = child.username?.takeIf { it.isNotBlank() } ?: "Your child"
            // Each child card is tagged with its user_id, so one card per child can be found in UI
            // tests.
            FamSafeCard(modifier = Modifier.testTag("protection_child_${child.user_id}")) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The weight lets the name take the free width and pushes the status tag to
                    // the row's end.
                    Text(
                        text = name,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Reporting state is checked before issues. A child whose reporting_state is
                    // anything other than "reporting" shows "Status unknown" even when issues are
                    // listed, because those issues may be out of date.
                    when {
                        child.reporting_state != "reporting" -> FamSafeTag("Status unknown", amber)
                        child.issues.isNotEmpty() -> FamSafeTag("Needs attention", coral)
                        else -> FamSafeTag("No open alerts", emerald)
                    }
                }
                // The null branch comes first, so the later branches only run with a report time
                // and the !! there cannot throw.
                Text(
                    text = when {
                        child.last_report_at == null ->
                            "This phone has not reported its protection status yet."
                        child.reporting_state != "reporting" ->
                            "Last report ${child.last_report_at!!.whenText()}. Nothing newer has arrived, so current protection is unknown: the phone may be off or offline, or FamSafe may have been stopped or removed."
                        else -> "Last report ${child.last_report_at!!.whenText()}."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = slate,
                )

                // An open removal request is the loudest thing here: approval lets the child
                // remove FamSafe locally. It is shown above the events.
                child.request?.let { request ->
                    RemovalRequestCard(
                        childName = name,
                        request = request,
                        refreshing = refreshing,
                        onApprove = { pendingRemoval = request },
                        onDecline = { onDecide(request, "decline") },
                    )
                }

                // History, newest first, named by what it observed. Selecting opens the
                // detail; events that arrived since the last open are marked "new".
                if (child.history.isEmpty()) {
                    // With an empty history this line is the only output, because the forEach
                    // below draws nothing.
                    Text("No protection events recorded.", color = slate)
                }
                // Sorts newest first by GuardianProtection.eventTime and only then takes 30, so
                // the dropped events are always the oldest. For example, 45 events show the newest
                // 30.
                child.history
                    .sortedByDescending { GuardianProtection.eventTime(it) }
                    .take(30)
                    .forEach { event ->
                        val explanation = ProtectionEventText.explain(event)
                        // The comparison is strict. With lastSeenAt = 1000, an event timed at 1000
                        // is not new, while one at 1001 is.
                        val isNew = GuardianProtection.eventTime(event) > lastSeenAt
                        // Tapping a row stores the (child, event) pair in detail, which opens the
                        // detail dialog drawn after the column.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { detail = child to event }
                                .padding(vertical = 6.dp)
                                .testTag("protection_event_${event.event_id}"),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Active events use the darker obsidian colour and inactive ones
                                // use charcoal, so events still in effect stand out in the list.
                                Text(
                                    text = explanation.observed,
                                    fontWeight = FontWeight.Medium,
                                    color = if (event.active) obsidian else charcoal,
                                )
                                // The secondary line shows the same eventTime that drives the sort
                                // and the "New" check, so the displayed time matches the order.
                                Text(
                                    text = "${explanation.component} · ${GuardianProtection.eventTime(event).whenText()}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = slate,
                                )
                            }
                            // The badge is drawn only for events newer than lastSeenAt. Moving
                            // lastSeenAt forward is left to the caller.
                            if (isNew) Badge(containerColor = coral) { Text("New") }
                        }
                    }
            }
        }

        // Refresh is disabled while either flag is set. Close is always enabled.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            FamSafeSecondaryButton(
                text = "Refresh",
                onClick = onRefresh,
                enabled = !loading && !refreshing,
            )
            FamSafeTertiaryButton(text = "Close", onClick = onClose)
        }
    }

    // The stored pair is destructured here, so the dialog always shows the child the event was
    // selected from.
    detail?.let { (child, event) ->
        val explanation = ProtectionEventText.explain(event)
        // Events from "server" get no "Now" row. For other events, a matching open issue wins over
        // reporting state. So an event whose issue is still listed shows "Still affected at the
        // last report" even when the phone has stopped reporting.
        val current = when {
            event.source != "server"
                && event.issue in child.issues -> "Still affected at the last report"
            event.source != "server"
                && child.reporting_state != "reporting" -> "Unknown: no recent report"
            event.source != "server" -> "Not currently reported as affected"
            else -> null
        }
        // Both the Close button and dismissal only clear detail. Viewing an event sends nothing to
        // the caller.
        AlertDialog(
            onDismissRequest = { detail = null },
            modifier = Modifier.testTag("protection_event_detail"),
            title = { Text(explanation.observed) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only a null username falls back to "Your child" here, whereas the card
                    // heading also replaces blank names.
                    DetailRow("Child", child.username ?: "Your child")
                    DetailRow("Affected", explanation.component)
                    // detected_at is formatted directly, so every event carries a phone-side time,
                    // while received_at is optional.
                    DetailRow(
                        "Observed on the phone",
                        event.detected_at.whenText(),
                    )
                    // The server receipt time is shown only when the server recorded one.
                    event.received_at?.let { received ->
                        DetailRow("Received by FamSafe", received.whenText())
                    }
                    // current is null for server events, so their dialog has no "Now" row.
                    current?.let { DetailRow("Now", it) }
                    DetailRow("Impact", explanation.impact)
                    DetailRow("What you can do", explanation.advice)
                }
            },
            confirmButton = {
                TextButton(onClick = { detail = null }) { Text("Close") }
            },
        )
    }

    // Opened only by the Approve button of a pending request card. It holds the exact request, so
    // the decision goes out for that request even if the inbox refreshes meanwhile.
    pendingRemoval?.let { request ->
        val name = request.child_name ?: "Your child"
        // The fallback wording differs from the request card's "phone signed in to this account",
        // because it completes the sentence "on $label".
        val label = request.device_label ?: "their phone"
        // Confirming clears pendingRemoval before calling onDecide, so the dialog closes whatever
        // the outcome. Cancel and outside dismissal send nothing, so the request stays pending.
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            modifier = Modifier.testTag("protection_approve_confirm"),
            title = { Text("Approve removing FamSafe?") },
            text = {
                Text(
                    "$name will be able to deactivate Device Administrator on $label and " +
                        "then uninstall FamSafe through Android. The approval can be used " +
                        "once, within 15 minutes. Restoring protection later needs their " +
                        "consent on that phone.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRemoval = null
                        onDecide(request, "approve")
                    },
                ) { Text("Approve removal") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * A label-over-value pair, used for each line of the event detail dialog.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    // The muted label sits above the plain value, so rows stack in the dialog's spaced Column.
    Column {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = slate,
        )
        Text(value)
    }
}

/**
 * Stateless. onApprove only asks the caller to show a confirmation, while onDecline goes straight
 * to onDecide. The request state string selects both the background and the body text.
 */
@Composable
private fun RemovalRequestCard(
    childName: String,
    request: RemovalRequest,
    refreshing: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    // Every lifecycle state reads in words; only a pending request offers decisions, and
    // approval is always a second deliberate act after a confirmation dialog.
    FamSafeCard(
        background = if (request.state == "pending") blueFaint else alabaster,
        modifier = Modifier.testTag("protection_request_${request.id}"),
    ) {
        // The heading is the same in every state; only the text below it changes.
        Text(
            "Request to remove FamSafe protection",
            fontWeight = FontWeight.Bold,
            color = cobalt,
        )
        // Used when the request has no device label, so the line still names a device.
        val deviceLabel = request.device_label ?: "phone signed in to this account"
        // created_at is formatted directly, so every request carries its creation time.
        Text(
            text = "$childName · $deviceLabel · asked ${request.created_at.whenText()}",
            style = MaterialTheme.typography.bodySmall,
            color = slate,
        )
        // States are matched as plain strings. Any value not listed, including a misspelled or new
        // state, falls through to the final "no longer applies" text.
        when (request.state) {
            "pending" -> {
                // expires_at is the unanswered-request deadline. It is different from
                // grant_expires_at, which limits use of an approval.
                Text(
                    "Approving allows this phone to deactivate Device Administrator once, " +
                        "after which FamSafe can be uninstalled through Android. Declining " +
                        "keeps protection on. Unanswered, this expires ${request.expires_at.whenText()}.",
                )
                // Both buttons take equal width and are disabled during a refresh, so a decision
                // is not sent against a request that may be changing.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Decline has no confirmation step and calls onDecide(request, "decline") at
                    // once.
                    FamSafeSecondaryButton(
                        text = "Decline",
                        onClick = onDecline,
                        enabled = !refreshing,
                        modifier = Modifier.weight(1f).testTag("protection_decline"),
                    )
                    // Approve only sets pendingRemoval in the screen, and the real decision waits
                    // for the confirmation dialog.
                    FamSafePrimaryButton(
                        text = "Approve",
                        onClick = onApprove,
                        enabled = !refreshing,
                        modifier = Modifier.weight(1f).testTag("protection_approve"),
                    )
                }
            }
            "approved" -> Text(
                "Approved by ${request.decided_by_name ?: "a guardian"}. Waiting for the " +
                    "phone to use it" +
                    (request.grant_expires_at?.let { " before ${it.whenText()}" }.orEmpty()) +
                    ".",
            )
            "consumed" -> Text(
                "Approved by ${request.decided_by_name ?: "a guardian"} and used on the " +
                    "phone" + (request.consumed_at?.let { " at ${it.whenText()}" }.orEmpty()) +
                    ".",
            )
            "declined" -> Text("Declined by ${request.decided_by_name ?: "a guardian"}.")
            "expired" -> Text(
                if (request.decided_at != null) {
                    "The approval was not used in time and has lapsed."
                } else {
                    "This request expired before anyone answered."
                },
            )
            "cancelled" -> Text("$childName cancelled this request.")
            else -> Text("This request no longer applies because the protection settings changed.")
        }
    }
}
