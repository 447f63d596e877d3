/*
 * Renders a card where a user picks extra minutes and an optional reason, then sends or cancels a
 * request for more time. The panel keeps no state of its own: every value comes from
 * ExtraTimePanelState, and each tap is reported through onDuration, onReason, onSend or onCancel,
 * so the caller must pass the new selection back in for chips and labels to update. Once canSend
 * is false or the status is Sending, the pickers and send button go away, leaving the status
 * message, a progress bar while Sending, and a cancel button when canCancel allows.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/**
 * Each pair holds the key passed to onReason and compared against state.reason, then the label
 * shown on its chip; list order is chip order.
 */
val EXTRA_TIME_REASONS: List<Pair<String, String>> = listOf(
    "homework" to "Homework",
    "finishing_something" to "Finishing something",
    "talking_to_family" to "Talking to family",
    "other" to "Other",
)

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ExtraTimeRequestPanel(
    state: ExtraTimePanelState,
    onDuration: (Int) -> Unit,
    onReason: (String?) -> Unit,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    sendLabel: String? = null,
) {
    FamSafeCard(
        modifier = Modifier.testTag("extra_time_panel"),
        contentPadding = 14.dp,
        spaceBy = 10.dp,
    ) {
        Text(state.title, color = obsidian, fontWeight = FontWeight.Bold)
        // Duration and reason pickers are only shown while a request can still be composed
        val composing = state.canSend && state.status != RequestPresentation.Sending
        if (composing) {
            Text("How long?", color = slate, style = MaterialTheme.typography.labelMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A chip shows as selected only when its value equals state.selected exactly, so a
                // stepper value that matches no offered duration leaves every chip unselected.
                state.durations.forEach { minutes ->
                    FilterChip(
                        selected = minutes == state.selected,
                        onClick = { onDuration(minutes) },
                        label = { Text("$minutes min") },
                        modifier = Modifier.testTag("extra_time_minutes_$minutes"),
                    )
                }
            }
            if (state.allowCustom) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Steps down by 5 with a floor of 5: from 7 the click sends 5, not 2, and the
                    // button is disabled once selected is 5 or less.
                    OutlinedButton(
                        onClick = { onDuration((state.selected - 5).coerceAtLeast(5)) },
                        enabled = state.selected > 5,
                    ) {
                        Text("-5")
                    }
                    Text("${state.selected} min", modifier = Modifier.align(Alignment.CenterVertically), fontWeight = FontWeight.Bold)
                    // Enabled only when a full 5-minute step fits: with maxMinutes 30, selected 25
                    // can go to 30, but at 28 the button is disabled rather than clamped.
                    OutlinedButton(
                        onClick = { onDuration((state.selected + 5).coerceAtMost(state.maxMinutes)) },
                        enabled = state.selected + 5 <= state.maxMinutes,
                    ) {
                        Text("+5")
                    }
                }
            }
            Text("Why? (optional)", color = slate, style = MaterialTheme.typography.labelMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Tapping the chip already chosen sends null and clears the reason, while tapping
                // another replaces it, so at most one reason is picked.
                EXTRA_TIME_REASONS.forEach { (key, label) ->
                    FilterChip(
                        selected = state.reason == key,
                        onClick = { onReason(if (state.reason == key) null else key) },
                        label = { Text(label) },
                    )
                }
            }
        }
        // Drawn only when the state carries a message; the polite live region lets accessibility
        // services announce status changes without interrupting the user.
        state.message?.let { msg ->
            Text(
                text = msg,
                color = when (state.status) {
                    RequestPresentation.Approved -> Color(0xFF137759)
                    RequestPresentation.Denied, RequestPresentation.Error -> Color(0xFFB3261E)
                    else -> obsidian
                },
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .testTag("extra_time_status"),
            )
        }
        if (composing) {
            // sendLabel, when given, replaces the default text built from the current selection,
            // such as "Ask for 15 more minutes".
            FamSafePrimaryButton(
                text = sendLabel ?: "Ask for ${state.selected} more minutes",
                onClick = onSend,
                modifier = Modifier.fillMaxWidth().testTag("extra_time_send"),
                leadingIcon = Icons.Outlined.Schedule,
                loading = state.status == RequestPresentation.Sending,
            )
        } else if (state.status == RequestPresentation.Sending) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Does not depend on composing, so cancel can show while sending or after a result.
        if (state.canCancel) {
            FamSafeTertiaryButton(
                text = "Cancel request",
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
