/*
 * Builds the pieces of the routine editing screen: a lazy list of routine chips with a template
 * menu for new routines, a card for one routine's name, switch and weekdays, and an editor for one
 * timeline action. None of these pieces stores routine data itself. Edits go out as copied
 * RoutineDto or RoutineActionDto values through callbacks, and the caller feeds the new data back
 * in. Transient UI state, such as the open template menu, the selected action id and the editor's
 * draft fields, lives in MutableState holders. These are passed in or remembered here, and the
 * small selection helpers turn them into setter lambdas for the shared action functions.
 */
package com.melrelia.messagingapp.components

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.routines.RoutineActionDto
import com.melrelia.messagingapp.routines.RoutineDto
import com.melrelia.messagingapp.routines.RoutineKind
import com.melrelia.messagingapp.routines.RoutineTargetDto
import com.melrelia.messagingapp.routines.parseTime
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.inkSoft
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import java.time.LocalTime
import java.util.Locale

// ── Routine list ──

/** The routine chips, then "New routine" with its template menu. */
internal fun LazyListScope.routineListContent(
    routines: List<RoutineDto>,
    dto: RoutineDto?,
    onSelect: (String) -> Unit,
    showNewKind: MutableState<Boolean>,
    onAddRoutine: (String) -> Unit,
) {
    // RoutineChipItemContent is built once per call from the full list and the current routine;
    // its click callback forwards only the routine's id to onSelect.
    val chip = RoutineChipItemContent(routines, dto) { onSelect(it.id) }
    // Keys are routine ids, so ids must be unique within the list, because lazy lists reject
    // duplicate keys. Each row calls chip with its item scope and index.
    items(count = routines.size, key = { routines[it].id }) { i -> chip(this, i) }
    // The fixed key "new_routine" shares the key space with the chips above, so no routine may use
    // that id.
    item(key = "new_routine") {
        Box {
            // Tapping only opens the menu; the menu anchors to this button because both sit in the
            // same Box.
            FamSafeTertiaryButton(
                text = "New routine",
                onClick = { showNewKind.value = true },
                icon = Icons.Outlined.Add,
            )
            DropdownMenu(expanded = showNewKind.value, onDismissRequest = { showNewKind.value = false }) {
                // Each pair is the template key sent to onAddRoutine and its menu label. The menu
                // is closed before the callback runs.
                listOf(
                    "school_day" to "School Day",
                    "weekend" to "Weekend",
                    "school_holiday" to "School Holiday",
                    "custom" to "Custom routine",
                ).forEach { (template, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            showNewKind.value = false
                            onAddRoutine(template)
                        },
                    )
                }
            }
        }
    }
}

/** A routine's chip label; a routine that is switched off says so. */
@Composable
internal fun RoutineChipLabel(dto: RoutineDto) {
    // A disabled routine named "Weekend" shows "Weekend (off)"; the name itself is not changed.
    Text(if (dto.enabled) dto.name else "${dto.name} (off)")
}

// ── Routine card ──

/** Name, on/off switch and weekdays of one routine. */
@Composable
internal fun ColumnScope.routineCardContent(dto: RoutineDto, onUpdateRoutine: (RoutineDto) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each keystroke sends a full copy with the name cut to 60 characters, so pasting 70
        // characters keeps the first 60. The field shows dto.name, so it only updates once the
        // caller passes the new routine back.
        OutlinedTextField(
            value = dto.name,
            onValueChange = { onUpdateRoutine(dto.copy(name = it.take(60))) },
            modifier = Modifier.weight(1f),
            singleLine = true,
            label = { Text("Routine name") },
        )
        // The switch position follows dto.enabled, not its own state, so a toggle shows only after
        // the caller updates the routine.
        Switch(checked = dto.enabled, onCheckedChange = { onUpdateRoutine(dto.copy(enabled = it)) })
    }
    Text(daysText(dto.days), color = slate, style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // DAY_LETTERS pairs each day value with its button letter. A day is on when dto.days
        // contains it; that choice sets the cobalt fill and is passed to toggleRoutineDay along
        // with the day.
        DAY_LETTERS.forEach { (day, letter) ->
            val on = day in dto.days
            Button(
                onClick = { toggleRoutineDay(onUpdateRoutine, dto, on, day) },
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                contentPadding = PaddingValues(0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (on) cobalt else blueFaint),
            ) { DayButtonText(letter, on) }
        }
    }
}

// ── Timeline selection ──

internal fun selectedActionId(selectedAction: MutableState<String?>): String? = selectedAction.value

/**
 * Reads the current selection and gives toggleSelectedAction a setter that writes its result back
 * into the same holder.
 */
internal fun selectAction(action: RoutineActionDto, selectedAction: MutableState<String?>) =
    toggleSelectedAction(action, selectedAction.value) { selectedAction.value = it }

/**
 * Sends the duplicate request to the caller with the owning routine's id; the selection is not
 * touched here.
 */
internal fun duplicateAction(onDuplicateAction: (String, RoutineActionDto) -> Unit, r: RoutineDto, a: RoutineActionDto) {
    onDuplicateAction(r.id, a)
}

/**
 * Delegates to the deleteAction overload that takes the current selected id and a setter into
 * selectedAction.
 */
internal fun deleteAction(
    onDeleteAction: (String, String) -> Unit,
    r: RoutineDto,
    a: RoutineActionDto,
    selectedAction: MutableState<String?>,
) = deleteAction(onDeleteAction, r, a, selectedAction.value) { selectedAction.value = it }

/**
 * Saving goes through saveAction with a setter into selectedAction, so the selected id can be
 * written as part of the save.
 */
internal fun upsertAction(
    onUpsertAction: (String, RoutineActionDto) -> Unit,
    r: RoutineDto,
    selectedAction: MutableState<String?>,
    action: RoutineActionDto,
) = saveAction(onUpsertAction, r, { selectedAction.value = it }, action)

/**
 * Makes the same call as upsertAction, so new and edited actions share one save path and one
 * selection holder.
 */
internal fun upsertNewAction(
    onUpsertAction: (String, RoutineActionDto) -> Unit,
    r: RoutineDto,
    selectedAction: MutableState<String?>,
    action: RoutineActionDto,
) = saveAction(onUpsertAction, r, { selectedAction.value = it }, action)

/**
 * closeActionEditor receives a setter into the selection holder and closes the editor through it.
 */
internal fun clearSelection(selectedAction: MutableState<String?>) = closeActionEditor { selectedAction.value = it }

/**
 * Identical to clearSelection: the new-action editor and the edit editor close through the same
 * holder.
 */
internal fun clearNewSelection(selectedAction: MutableState<String?>) = closeActionEditor { selectedAction.value = it }

/**
 * openNewActionEditor gets a setter into the same holder used for selecting and closing, so a
 * new-action draft and a selected action share one slot.
 */
internal fun startNewAction(selectedAction: MutableState<String?>) = openNewActionEditor { selectedAction.value = it }

// ── Action editor ──

/** A small rounded choice button; [emphasized] fills it for the main action. */
@Composable
internal fun PillButton(
    label: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    emphasized: Boolean = false,
) {
    // Selected and emphasized look the same: either gives a cobalt fill with white text; otherwise
    // the button is white with cobalt text.
    val filled = selected || emphasized
    Button(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 40.dp),
        shape = RoundedCornerShape(50),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (filled) cobalt else Color.White,
            contentColor = if (filled) Color.White else cobalt,
        ),
    ) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Thin wrapper over Text that differs only in its default obsidian colour. An unspecified size and
 * a null weight defer to the current text style.
 */
@Composable
internal fun AppText(
    text: String,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    color: Color = obsidian,
) {
    Text(text, fontSize = fontSize, fontWeight = fontWeight, color = color)
}

/**
 * These field readers just return the holder's current value; reading them during composition
 * subscribes the caller to changes.
 */
internal fun actionEditorFieldMode(state: MutableState<String>): String = state.value

internal fun actionEditorFieldTarget(state: MutableState<RoutineTargetDto>): RoutineTargetDto = state.value

internal fun actionEditorFieldStartTime(state: MutableState<String>): String = state.value

internal fun actionEditorFieldEndTime(state: MutableState<String>): String = state.value

internal fun actionEditorFieldDuration(state: MutableState<String>): String = state.value

/** Opens a 24-hour time picker seeded from [current] (noon if unparsable) and reports "HH:mm". */
internal fun actionEditorPick(context: Context, current: String, onPicked: (String) -> Unit) {
    val time = parseTime(current) ?: LocalTime.of(12, 0)
    // The final true selects 24-hour mode. Formatting with Locale.ROOT keeps the digits ASCII and
    // zero-padded, so hour 7 and minute 5 give "07:05". The dialog is shown at once and reports
    // only when a time is set.
    TimePickerDialog(context, { _, hour, minute ->
        onPicked(String.format(Locale.ROOT, "%02d:%02d", hour, minute))
    }, time.hour, time.minute, true).show()
}

/**
 * One target chip in the editor's LazyRow. Selection compares RoutineTargetDto values for
 * equality, so options with equal targets would all show as selected.
 */
@Composable
internal fun LazyItemScope.actionEditorRowItem(
    list: List<RoutineTargetOption>,
    state: MutableState<RoutineTargetDto>,
    i: Int,
) {
    val option = list[i]
    FilterChip(
        selected = state.value == option.target,
        onClick = { setActionEditorTarget(state, option.target) },
        label = {
            Column {
                Text(option.title, fontWeight = FontWeight.SemiBold)
                Text(option.subtitle, fontSize = 10.sp, color = slate)
            }
        },
        modifier = Modifier.heightIn(min = 48.dp),
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = cobalt, selectedLabelColor = Color.White),
    )
}

/**
 * Editor for one timeline event: kind, what it governs, its window and, for "allow", the minutes
 * allowed. [action] null drafts a new event.
 */
@Composable
internal fun ActionEditor(
    action: RoutineActionDto?,
    targets: List<RoutineTargetOption>,
    onSave: (RoutineActionDto) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // Every draft field is remembered with action?.id as its key. Switching to another action, or
    // from an existing action to a new draft whose id is null, resets them. Edits to the same
    // action survive recomposition. A new draft starts as "block".
    val mode = remember(action?.id) { mutableStateOf(action?.kind ?: "block") }
    // A saved device target (a lock) is replaced by the first option once another kind is chosen.
    val target = remember(action?.id) {
        // Example: editing a saved action whose target type is "device", with targets empty,
        // yields an "apps" target with no packages.
        mutableStateOf(
            action?.target?.takeIf { it.type != "device" }
                ?: targets.firstOrNull()?.target
                ?: RoutineTargetDto(type = "apps", packages = emptyList()),
        )
    }
    // New drafts default to an 18:00 to 19:00 window.
    val start = remember(action?.id) { mutableStateOf(action?.start ?: "18:00") }
    val end = remember(action?.id) { mutableStateOf(action?.end ?: "19:00") }
    // A null allowance becomes an empty field, not "0".
    val duration = remember(action?.id) { mutableStateOf(action?.allowance_minutes?.toString().orEmpty()) }

    FamSafeCard(color = blueFaint, cornerRadius = 14.dp, padding = 10.dp, spacing = 8.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The mode state holds wire values, so each chip compares against option.wireValue
            // rather than the enum entry.
            RoutineKind.entries.forEach { option ->
                FilterChip(
                    selected = actionEditorFieldMode(mode) == option.wireValue,
                    onClick = { actionEditorSelectMode(option.wireValue, mode) },
                    label = { actionEditorModeLabel(option.displayName) },
                    modifier = Modifier.heightIn(min = 44.dp),
                )
            }
        }
        // A "lock" action hides the target row and shows the explanation instead. The target state
        // is kept, not cleared.
        if (actionEditorFieldMode(mode) != "lock") {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The LazyListScope is passed explicitly as this so actionEditorTargetRow can add
                // its items to it.
                actionEditorTargetRow(targets, target, this)
            }
        } else {
            Text(
                "Shows FamSafe's lock screen. Calls and emergency access still work.",
                color = slate,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pill shows the current time and opens the picker through a helper that receives
            // the state holder and context.
            PillButton(label = "Start ${actionEditorFieldStartTime(start)}", onClick = { actionEditorPickStart(start, context) })
            PillButton(label = "End ${actionEditorFieldEndTime(end)}", onClick = { actionEditorPickEnd(end, context) })
        }
        // The minutes field appears only for "allow"; for other kinds the duration state keeps
        // whatever was typed before.
        if (actionEditorFieldMode(mode) == "allow") {
            OutlinedTextField(
                value = actionEditorFieldDuration(duration),
                onValueChange = { actionEditorDurationChange(duration, it) },
                singleLine = true,
                label = { AppText("Minutes allowed each day", fontSize = 11.sp, fontWeight = FontWeight.W700, color = inkSoft) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save passes onSave, the original action (null for a new one) and all five draft
            // holders to actionEditorSave.
            PillButton(
                label = "Save action",
                onClick = { actionEditorSave(onSave, action, mode, target, start, end, duration) },
                emphasized = true,
            )
            // Cancel calls onCancel directly. The draft states are left as they are and reset only
            // when action?.id changes.
            PillButton(label = "Cancel", onClick = onCancel)
        }
    }
}
