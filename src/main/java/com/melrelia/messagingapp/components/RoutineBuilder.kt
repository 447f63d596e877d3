/*
 * Renders a routine editor as one Compose column: status banners, a horizontal strip of routines,
 * the selected routine's settings card, a day preview and a timeline of its actions sorted by
 * start time, then validation issues, save and discard controls, a status tag and an optional copy
 * action. The composable keeps only two pieces of UI state: whether the new-routine kind picker is
 * shown, and which action is open for editing. Every edit, save, delete or copy goes upward
 * through callbacks, so the caller owns the routine data and the dirty, saving and issues flags.
 * Two helpers turn an action kind string into a color or a one-line summary.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAlarm
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.routines.RoutineActionDto
import com.melrelia.messagingapp.routines.RoutineDto
import com.melrelia.messagingapp.routines.label
import com.melrelia.messagingapp.ui.theme.amber
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.emerald
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.redFaint
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.StatusTone

/**
 * Pairs each day number from 1 to 7 with a one-letter label; T and S each appear twice, so only
 * the number tells days apart.
 */
internal val DAY_LETTERS = listOf(1 to "M", 2 to "T", 3 to "W", 4 to "T", 5 to "F", 6 to "S", 7 to "S")

/**
 * Any kind other than "block" or "allow", including an unknown string, falls back to obsidian.
 */
fun kindColor(kind: String): Color = when (kind) {
    "block" -> coral
    "allow" -> emerald
    else -> obsidian
}

/**
 * A "lock" ignores the target entirely. Every kind except "lock" and "block" is worded as allowed,
 * not only "allow". A non-null allowance adds a suffix, so 30 gives the target label followed by "
 * allowed · up to 30 min"; a null allowance adds nothing.
 */
fun actionSummary(action: RoutineActionDto): String = when (action.kind) {
    "lock" -> "Phone locked by FamSafe"
    "block" -> action.target.label() + " paused"
    else -> action.target.label() + " allowed" +
        (action.allowance_minutes?.let { " \u00b7 up to $it min" } ?: "")
}

@Composable
fun RoutineBuilder(
    routines: List<RoutineDto>,
    dto: RoutineDto?,
    targets: List<RoutineTargetOption>,
    issues: List<String>,
    dirty: Boolean,
    saving: Boolean,
    statusTag: Pair<String, StatusTone>?,
    notice: String?,
    warning: String?,
    canCopy: Boolean,
    onSelect: (String) -> Unit,
    onAddRoutine: (String) -> Unit,
    onUpdateRoutine: (RoutineDto) -> Unit,
    onDeleteRoutine: (String) -> Unit,
    onUpsertAction: (String, RoutineActionDto) -> Unit,
    onDuplicateAction: (String, RoutineActionDto) -> Unit,
    onDeleteAction: (String, String) -> Unit,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
    onCopy: () -> Unit,
) {
    // Unlike selectedAction, this flag is not keyed on the routine id, so its value persists when
    // another routine is selected.
    val showNewKind = remember { mutableStateOf(false) }
    // Id of the action being edited, or "new" while a new event is drafted; reset when the routine changes.
    val selectedAction = remember(dto?.id) { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // When both are set, the warning is placed above the notice.
        if (warning != null) FamSafeStatus(warning, ok = false)
        if (notice != null) FamSafeStatus(notice, ok = true)

        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            routineListContent(routines, dto, onSelect, showNewKind, onAddRoutine)
        }

        // With no routine, only this hint replaces the card, preview, timeline and routine
        // controls; the issues card, save row, status tag and copy button below still render.
        if (dto == null) {
            FamSafeStatus("No routine yet. Start from a template, then adjust the times.", ok = false)
        } else {
            FamSafeCard(padding = 14.dp, verticalSpacing = 10.dp) {
                routineCardContent(dto, onUpdateRoutine)
            }

            DayPreview(dto)

            Text("Timeline", color = obsidian, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (dto.actions.isEmpty()) {
                Text("No events yet. Add the first one below.", color = slate, style = MaterialTheme.typography.bodySmall)
            }
            // Sorting is repeated on each recomposition and does not reorder dto.actions. The
            // editor for the open action is placed directly under that action's row.
            dto.actions.sortedBy { it.start }.forEach { action ->
                TimelineRow(
                    a = action,
                    selected = selectedActionId(selectedAction) == action.id,
                    onToggle = { selectAction(action, selectedAction) },
                    onDuplicate = { duplicateAction(onDuplicateAction, dto, action) },
                    onDelete = { deleteAction(onDeleteAction, dto, action, selectedAction) },
                )
                // Selection holds a single id, so at most one existing action shows an editor at a
                // time.
                if (selectedActionId(selectedAction) == action.id) {
                    ActionEditor(
                        action = action,
                        targets = targets,
                        onSave = { upsertAction(onUpsertAction, dto, selectedAction, it) },
                        onCancel = { clearSelection(selectedAction) },
                    )
                }
            }

            // The draft editor takes the place of the "Add event" button, so no second draft can
            // be started while one is open.
            if (selectedActionId(selectedAction) == "new") {
                ActionEditor(
                    action = null,
                    targets = targets,
                    onSave = { upsertNewAction(onUpsertAction, dto, selectedAction, it) },
                    onCancel = { clearNewSelection(selectedAction) },
                )
            } else {
                FamSafeSecondaryButton(
                    text = "Add event",
                    onClick = { startNewAction(selectedAction) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Outlined.AddAlarm,
                )
            }

            FamSafeTertiaryButton(
                text = "Delete this routine",
                icon = Icons.Outlined.Delete,
                tint = coral,
                onClick = { deleteRoutine(onDeleteRoutine, dto) },
            )
        }

        if (issues.isNotEmpty()) {
            FamSafeCard(backgroundColor = redFaint, padding = 12.dp, verticalSpacing = 6.dp) {
                ValidationErrors(issues)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Saving is possible only with unsaved changes, no validation issues and no save in
            // progress. While a save runs, the button shows loading; once nothing is dirty, it
            // reads "Saved".
            FamSafePrimaryButton(
                text = if (dirty) "Save and send to phone" else "Saved",
                onClick = onSave,
                modifier = Modifier.weight(1f),
                enabled = dirty && issues.isEmpty() && !saving,
                icon = Icons.Outlined.Send,
                loading = saving,
            )
            // Discard appears only when there are unsaved changes and is disabled while a save
            // runs.
            if (dirty) {
                FamSafeSecondaryButton(text = "Discard", onClick = onDiscard, enabled = !saving)
            }
        }

        if (statusTag != null) {
            FamSafeTag(
                statusTag.first,
                when (statusTag.second) {
                    // Good maps to emerald, Problem to coral and Waiting to amber; any other tone
                    // is shown in slate.
                    StatusTone.Good -> emerald
                    StatusTone.Problem -> coral
                    StatusTone.Waiting -> amber
                    else -> slate
                },
            )
        }

        // Copying is offered only when the caller allows it and at least one routine exists.
        if (canCopy && routines.isNotEmpty()) {
            FamSafeTertiaryButton(
                text = "Copy these routines to another child…",
                icon = Icons.Outlined.ContentCopy,
                onClick = onCopy,
            )
        }
    }
}
