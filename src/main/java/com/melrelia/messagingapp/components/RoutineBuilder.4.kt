/*
 * Renders an in-card editor for one routine action, holding the kind, target, start, end and
 * allowance as local Compose state seeded from the given DTO or from defaults. Kind pills, the
 * target picker, time pills backed by the platform TimePickerDialog and a digits-only allowance
 * field each write straight to that state. Nothing is reported while editing; only the save pill
 * builds a RoutineActionDto and passes it to onChange, and the delete label calls onDelete
 * directly. The allowance field and value apply only when the kind is "allow".
 */
package com.melrelia.messagingapp.components

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.routines.RoutineActionDto
import com.melrelia.messagingapp.routines.RoutineKind
import com.melrelia.messagingapp.routines.parseTime
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.inkSoft
import com.melrelia.messagingapp.ui.theme.red
import java.time.LocalTime
import java.util.Locale

/**
 * A compact icon-only edit affordance for a routine action chip.
 */
@Composable
private fun editActionIcon(dto: RoutineActionDto) {
    // The accessibility label reuses the action's summary text, so each edit icon is announced
    // with the action it belongs to.
    Icon(Icons.Outlined.Edit, contentDescription = "Edit ${actionSummary(dto)}", tint = cobalt)
}

/**
 * Editor for a single routine action (create or edit): kind, target, time
 * window and allowance fields.
 */
@Composable
private fun ActionEditor(
    initial: RoutineActionDto?,
    targets: List<RoutineTargetOption>,
    onChange: (RoutineActionDto) -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no keys, so all these fields are seeded once; a different initial passed on
    // later recompositions does not reset them.
    var kind by remember { mutableStateOf(initial?.kind ?: "block") }
    // A "device" target is not kept and is replaced by the first option; with no options the
    // target stays null.
    var target by remember {
        mutableStateOf(
            initial?.target?.takeIf { it.type != "device" } ?: targets.firstOrNull()?.target,
        )
    }
    var start by remember { mutableStateOf(initial?.start ?: "18:00") }
    var end by remember { mutableStateOf(initial?.end ?: "19:00") }
    // Held as text so the field can be empty; a null allowance shows as "".
    var allowance by remember { mutableStateOf(initial?.allowance_minutes?.toString() ?: "") }

    // Opens a 24-hour time picker seeded from [current] (noon if unparsable) and reports "HH:mm".
    fun pick(context: Context, current: String, onPicked: (String) -> Unit) {
        // Times that parseTime cannot read open the picker at 12:00.
        val time = parseTime(current) ?: LocalTime.of(12, 0)
        // The final true selects 24-hour mode; hour 9 and minute 5 are reported as "09:05", and
        // Locale.ROOT keeps the digits ASCII.
        TimePickerDialog(context, { _, hour, minute ->
            onPicked(String.format(Locale.ROOT, "%02d:%02d", hour, minute))
        }, time.hour, time.minute, true).show()
    }

    FamSafeCard(color = blueFaint, cornerRadius = 14.dp, padding = 10.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each pill stores the kind's wireValue, which is what the "allow" checks below
                // compare against.
                RoutineKind.entries.forEach { option ->
                    PillButton(
                        label = option.displayName,
                        onClick = { kind = option.wireValue },
                        selected = kind == option.wireValue,
                    )
                }
                // The weighted spacer pushes the delete label to the row's end.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    "Delete".uppercase(),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.W800,
                    color = red,
                    modifier = Modifier.clickable(onClick = onDelete).padding(horizontal = 6.dp, vertical = 4.dp),
                )
            }
            targetPicker(targets, target) { target = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PillButton(label = "Start $start", onClick = { pick(context, start) { start = it } })
                PillButton(label = "End $end", onClick = { pick(context, end) { end = it } })
            }
            // Text typed here is kept when switching kinds but is only saved while the kind is
            // "allow".
            if (kind == "allow") {
                OutlinedTextField(
                    value = allowance,
                    onValueChange = { allowance = it.filter { c -> c.isDigit() }.take(4) },
                    singleLine = true,
                    label = { AppText("Over-limit minutes (e.g. 15)", fontSize = 11.sp, fontWeight = FontWeight.W700, color = inkSoft) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Saving with a null target returns without calling onChange or showing anything; an
            // empty allowance saves as null.
            PillButton(
                label = "Save action",
                onClick = {
                    val currentTarget = target ?: return@PillButton
                    onChange(
                        RoutineActionDto(
                            kind = kind,
                            target = currentTarget,
                            start = start,
                            end = end,
                            allowance_minutes = if (kind == "allow") allowance.toIntOrNull() else null,
                        ),
                    )
                },
                emphasized = true,
            )
        }
    }
}
