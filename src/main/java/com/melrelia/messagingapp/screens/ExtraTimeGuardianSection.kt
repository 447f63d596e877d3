/*
 * Builds a guardian's card of extra-time details for one child: pending requests with a Review
 * button, active grants with minutes left and an End now button, recent answers, and editable
 * request settings. Its state comes from ExtraTimeGuardianViewModel's state flow, and loadChild
 * runs again whenever childId changes and when the user taps retry. Each settings control copies
 * the current settings with one field changed and passes the copy to the save callback. While
 * state.busy contains "settings", all settings controls are disabled, and a grant's button is
 * disabled while its id is in busy.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafeStatus
import com.melrelia.messagingapp.extratime.ExtraTimeApprovalActivity
import com.melrelia.messagingapp.extratime.ExtraTimeKinds
import com.melrelia.messagingapp.extratime.ExtraTimeRules
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.viewmodels.ExtraTimeGuardianViewModel

/** What each request kind is called in the guardian's settings. */
private val KIND_NAMES = mapOf(
    ExtraTimeKinds.APP to "Blocked apps",
    ExtraTimeKinds.CATEGORY to "App categories",
    ExtraTimeKinds.APP_LIMIT to "App limits",
    ExtraTimeKinds.DEVICE_LIMIT to "Phone time limit",
    ExtraTimeKinds.ROUTINE to "Routines",
    ExtraTimeKinds.ROUTINE_LOCK to "Bedtime and routine locks",
    ExtraTimeKinds.MANUAL_LOCK to "Manual lock",
    ExtraTimeKinds.WEBSITE to "Websites",
    ExtraTimeKinds.WEB_CATEGORY to "Website categories",
)

/**
 * A guardian's extra time for the child [childId]: requests waiting for an answer, time granted
 * now (which can be ended early), recent answers and the request settings.
 */
@Composable
fun ExtraTimeGuardianSection(token: String, childId: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The view model is keyed by token, not by child, so one instance serves every child for this
    // token. The childId check further down keeps one child's data from showing under another.
    val model: ExtraTimeGuardianViewModel = viewModel(key = "extra-time:$token") { ExtraTimeGuardianViewModel(token) }
    val state by model.state.collectAsState()
    LaunchedEffect(childId) { loadChild(model, childId) }
    // Remembered per model, so the same callback objects are reused across recompositions.
    val onRevoke = remember(model) { RevokeCallback(model) }
    val onSaveSettings = remember(model) { SaveSettingsCallback(model) }

    FamSafeCard(modifier = modifier.testTag("guardian_extra_time")) {
        Text("Extra time", color = obsidian, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The loading text appears only before any data arrives; a reload over existing data keeps
        // showing the old data.
        if (state.loading && state.data == null) Text("Loading extra time…", color = slate)
        state.error?.let { FamSafeStatus(it, isError = true, onRetry = { loadChild(model, childId) }) }
        state.notice?.let { Text(it, color = slate) }
        // Stops here when there is no data or it belongs to another child, for example while a
        // switch of child is still loading. The error and notice above are still shown.
        val data = state.data?.takeIf { state.childId == childId } ?: return@FamSafeCard
        // The state's skew is added to the device clock before the minutes left are worked out.
        val now = System.currentTimeMillis() + state.skew

        for (request in state.pending) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    ExtraTimeRules.approvalSentence(request.kind, request.target?.label.orEmpty(), request.requested_minutes),
                    color = obsidian,
                    modifier = Modifier.weight(1f),
                )
                // Needs the signed-in user's id; if there is none, the button does nothing.
                TextButton(onClick = {
                    val owner = SessionManager.getUserId(context) ?: return@TextButton
                    context.startActivity(ExtraTimeApprovalActivity.intent(context, owner, request.id))
                }) { Text("Review") }
            }
        }
        for (grant in state.activeGrants) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(grant.target?.label ?: "Extra time", color = obsidian, fontWeight = FontWeight.SemiBold)
                    // Rounded up, so a grant with seconds left still reads as 1 minute.
                    val left = ((grant.ends_at - now + 59_999) / 60_000).coerceAtLeast(0)
                    Text("$left min left of ${grant.minutes}", color = slate, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(
                    enabled = grant.id !in state.busy,
                    onClick = { onRevoke(grant.id) },
                    modifier = Modifier.testTag("extra_time_revoke_${grant.id}"),
                ) { Text("End now") }
            }
        }
        if (state.history.isNotEmpty()) {
            Text("Recent requests", color = slate, style = MaterialTheme.typography.labelLarge)
            for (request in state.history) {
                Text(
                    "${request.target?.label ?: request.kind}: ${request.requested_minutes} min, ${request.state}",
                    color = obsidian,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        val settings = data.settings
        val editable = "settings" !in state.busy
        Text("Settings", color = slate, style = MaterialTheme.typography.labelLarge)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Notify me of requests", color = obsidian, modifier = Modifier.weight(1f))
            Switch(
                checked = settings.notify,
                enabled = editable,
                onCheckedChange = { onSaveSettings(settings.copy(notify = it)) },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Let my child choose another length", color = obsidian, modifier = Modifier.weight(1f))
            Switch(
                checked = settings.allow_custom,
                enabled = editable,
                onCheckedChange = { onSaveSettings(settings.copy(allow_custom = it)) },
            )
        }
        // The draft is reset when the child or the saved maximum changes, so after a save the
        // field shows the stored value.
        var max by remember(childId, settings.max_minutes) { mutableStateOf(settings.max_minutes.toString()) }
        val value = max.toIntOrNull()
        // The field keeps at most 3 digits, so "300" can be typed but falls outside 1..240. It
        // then shows as an error and Save stays disabled, as it does for an empty field.
        val valid = value != null && value in 1..240
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = max,
                onValueChange = { max = it.filter(Char::isDigit).take(3) },
                modifier = Modifier.weight(1f).testTag("extra_time_max"),
                singleLine = true,
                enabled = editable,
                isError = !valid,
                label = { Text("Longest request (minutes)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // Save is enabled only when the value is valid, not busy and different from the stored
            // one.
            TextButton(
                enabled = editable && valid && value != settings.max_minutes,
                onClick = { value?.let { onSaveSettings(settings.copy(max_minutes = it)) } },
            ) { Text("Save") }
        }
        Text("My child can ask about", color = slate, style = MaterialTheme.typography.labelLarge)
        // Each chip adds its kind when it is absent and removes it when present, then saves the
        // whole new set. A kind missing from KIND_NAMES is labelled with its raw value.
        for (kind in ExtraTimeKinds.ALL) {
            val allowed = kind in settings.allowed_kinds
            FilterChip(
                selected = allowed,
                enabled = editable,
                onClick = {
                    val next = if (allowed) settings.allowed_kinds - kind else settings.allowed_kinds + kind
                    onSaveSettings(settings.copy(allowed_kinds = next))
                },
                label = { Text(KIND_NAMES[kind] ?: kind) },
                modifier = Modifier.testTag("extra_time_kind_$kind"),
            )
        }
    }
}
