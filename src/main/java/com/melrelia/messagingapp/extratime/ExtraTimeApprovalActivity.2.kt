/*
 * Renders the guardian's sheet for one extra-time request and lets them approve or decline it at a
 * chosen duration. It also provides a helper that turns blocking-reason codes into words. Control
 * takes one of three paths. A null request shows a loading or feedback text. A request that is no
 * longer pending shows its outcome and grant status. A pending request shows the approval wording,
 * duration chips and Decline/Approve buttons. The buttons hand an action string and the selected
 * minutes to the caller, who performs the decision and feeds back isBusy and message.
 */
package com.melrelia.messagingapp.extratime

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The opt-in is required because FlowRow, used for the duration chips, is marked experimental in
 * the Compose layout library.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ExtraTimeApprovalSheet(
    dto: ExtraTimeRequestDto?,
    settings: ExtraTimeSettingsDto,
    isBusy: Boolean,
    message: String?,
    onDecide: (action: String, minutes: Int) -> Unit,
    onClose: () -> Unit,
) {
    // verticalScroll comes before padding, so the padding scrolls along with the content; the test
    // tag lets UI tests locate the whole sheet.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp)
            .testTag("extra_time_approval"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            "Extra time request",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )

        // With no request loaded, only the header, a message (or the loading text when message is
        // null) and Close are shown; return@Column leaves the column lambda early.
        if (dto == null) {
            Text(message ?: "Loading…", style = MaterialTheme.typography.bodyLarge)
            TextButton(onClick = onClose) { Text("Close") }
            return@Column
        }

        // An empty string is used when the target or its label is absent, and this label feeds
        // both approvalSentence calls below.
        val label = dto.target?.label.orEmpty()
        // Keyed on dto.id and max_minutes, so the picked duration resets when a different request
        // is shown or the max changes, but survives recomposition otherwise. The start value is
        // capped at max_minutes: a request for 90 with a max of 60 starts at 60.
        val minutes = remember(dto.id, settings.max_minutes) {
            mutableIntStateOf(
                dto.requested_minutes.coerceAtMost(settings.max_minutes),
            )
        }

        // Summary of the request.
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val labelWidth = 110.dp
                Row {
                    Text(
                        "Child",
                        modifier = Modifier.width(labelWidth),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(dto.child_name ?: "Your child", fontWeight = FontWeight.Medium)
                }
                Row {
                    Text(
                        "Phone",
                        modifier = Modifier.width(labelWidth),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Builds a possessive from the child's name, so "Sam" gives "Sam's phone";
                    // without a name the generic text is used.
                    Text(dto.child_name?.let { "$it's phone" } ?: "Child's phone")
                }
                Row {
                    Text(
                        "Asking about",
                        modifier = Modifier.width(labelWidth),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(label)
                }
                Row {
                    Text(
                        "Requested",
                        modifier = Modifier.width(labelWidth),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text("${dto.requested_minutes} minutes")
                }
                // The Reason row appears only when reasonText returns a non-null string for the
                // request's reason.
                GuardianExtraTime.reasonText(dto.reason)?.let {
                    Row {
                        Text(
                            "Reason",
                            modifier = Modifier.width(labelWidth),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(it)
                    }
                }
                Row {
                    Text(
                        "Current rule",
                        modifier = Modifier.width(labelWidth),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A null reason list is treated as empty, which ruleText renders as
                    // "restricted".
                    Text(ruleText(dto.blocking_reasons ?: emptyList()))
                }
            }
        }

        // Every non-pending state takes this branch, including states not listed below, which the
        // else arm prints as the raw state string.
        if (dto.state != "pending") {
            // Nothing left to decide on: show the outcome instead of the picker.
            val grant = dto.grant
            Text(
                when (dto.state) {
                    "approved" -> "Approved by ${dto.decided_by_name ?: "a guardian"}: " +
                        "${ExtraTimeRules.approvalSentence(dto.kind, label, dto.approved_minutes ?: 0)}."
                    "declined" -> "Declined by ${dto.decided_by_name ?: "a guardian"}."
                    "cancelled" -> "Your child cancelled this request."
                    "expired" -> "This request expired before anyone answered."
                    else -> dto.state
                },
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.testTag("extra_time_result"),
            )
            if (grant != null) {
                Text(
                    when {
                        grant.state == "revoked" -> "Ended early by a guardian."
                        grant.state == "expired" -> "The extra time has ended."
                        grant.delivery == "applied" -> "Active on the phone."
                        grant.delivery == "failed" -> "The phone could not apply it " +
                            "(${grant.failure_code ?: "unknown"})."
                        grant.delivery == "delivered" -> "Delivered to the phone."
                        else -> "Waiting for the phone to apply it."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // In this finished view the message uses the neutral variant colour, whereas the
            // pending view below shows it in the error colour.
            message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            TextButton(onClick = onClose) { Text("Done") }
            return@Column
        }

        // What approving grants, at the selected duration.
        Text("Approving will:", style = MaterialTheme.typography.titleSmall)
        Text(
            ExtraTimeRules.approvalSentence(dto.kind, label, minutes.intValue),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.testTag("extra_time_scope"),
        )
        Text(
            ExtraTimeRules.remainsSentence(dto.kind),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Emergency calls always stay available.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Duration picker: the configured options plus the requested minutes,
        // within the max.
        val options = (settings.durations + dto.requested_minutes)
            .filter { it in 1..settings.max_minutes }
            .distinct()
            .sorted()
        // With durations 15, 30 and 60, a request of 45 and a max of 60, the chips are 15, 30, 45
        // and 60. A request of 30 adds no second chip because of distinct(). A request of 90 is
        // filtered out, leaving 15, 30 and 60.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Tapping a chip writes the remembered state, which recomposes the approval sentence
            // and the Approve label with the new minutes.
            options.forEach { option ->
                FilterChip(
                    selected = option == minutes.intValue,
                    onClick = { minutes.intValue = option },
                    label = { Text("$option min") },
                )
            }
        }

        // The message is shown in the error colour here, for feedback from a decision attempt.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both buttons are disabled while isBusy, so a decision cannot be sent again
            // mid-request. Decline still passes the selected minutes to onDecide.
            OutlinedButton(
                onClick = { onDecide("decline", minutes.intValue) },
                enabled = !isBusy,
                modifier = Modifier.weight(1f).testTag("extra_time_decline"),
            ) { Text("Decline") }
            // The label reads the same state the chips write, so it always names the duration that
            // onDecide will receive.
            Button(
                onClick = { onDecide("approve", minutes.intValue) },
                enabled = !isBusy,
                modifier = Modifier.weight(1f).testTag("extra_time_approve"),
            ) { Text("Approve ${minutes.intValue} min") }
        }
    }
}

/**
 * Describes the blocking reasons in words for the guardian; unknown codes
 * are shown as they are.
 */
fun ruleText(reasons: List<String>): String {
    // Each code is mapped independently and the results are not deduplicated. For example,
    // ["bedtime", "time_limit"] gives "bedtime, daily app limit reached", and two routine codes
    // give "routine, routine".
    val words = reasons.joinToString(", ") {
        when (it) {
            "time_limit" -> "daily app limit reached"
            "device_limit" -> "daily phone limit reached"
            "bedtime" -> "bedtime"
            "manual_lock" -> "manual phone lock"
            "routine_lock" -> "routine phone lock"
            "individual" -> "app blocked"
            "category" -> "category blocked"
            "routine_block", "routine_allowance", "routine_window" -> "routine"
            else -> it
        }
    }
    // An empty list joins to "" and is replaced by "restricted". A list holding only a blank code
    // is replaced the same way.
    return words.ifBlank { "restricted" }
}
