/*
 * Shows a card for adding or editing one scheduled event, seeded from an existing action or else
 * from the tapped timeline slot. The user picks a mode chip, then a target chip unless locking,
 * then a start and end time through pickTime, and in allow mode a daily minute count. All of these
 * live in local remembered state until Done hands them to Routines.validatedAction, whose result
 * goes to onSave. Cancel only calls onDismiss.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.routines.RoutineActionDto
import com.melrelia.messagingapp.ui.theme.Slate
import java.time.DayOfWeek

// ------------------------------------------------------------------
// Add / edit an event.
// ------------------------------------------------------------------

/** What the timeline hands the builder when a gap was tapped. */
private data class SlotRequest(
    val day: DayOfWeek,
    val dayName: String,
    val fromMinutes: Int,
    val untilMinutes: Int,
)

/**
 * The caller owns what happens after a save or a dismissal, and the edited values stay inside this
 * composable until then.
 */
@Composable
private fun ActionEditor(
    slot: SlotRequest,
    categories: List<String>,
    /** Null adds a new event, otherwise this one is edited. */
    existingAction: RoutineActionDto? = null,
    onSave: (RoutineActionDto) -> Unit,
    onDismiss: () -> Unit,
) {
    /**
     * remember has no key, so mode, target and both times are read from existingAction and slot
     * only when the editor first enters composition, and a later change to those parameters does
     * not reset them. A new event starts in "block" mode.
     */
    var mode by remember { mutableStateOf(existingAction?.effect ?: "block") }
    var target by remember { mutableStateOf<String?>(existingAction?.targetCategory) }

    // Times are kept as "HH:mm" text, so they compare in clock order.
    var fromTime by remember {
        // An existing action's start takes priority over the slot's start, and minutes since
        // midnight become zero-padded hours and minutes, so 545 gives "09:05".
        mutableStateOf(
            (existingAction?.startMinutes ?: slot.fromMinutes).let { "%02d:%02d".format(it / 60, it % 60) }
        )
    }
    var untilTime by remember {
        mutableStateOf(
            (existingAction?.endMinutes ?: slot.untilMinutes).let { "%02d:%02d".format(it / 60, it % 60) }
        )
    }

    /**
     * A missing or non-positive allowance falls back to Routines.AllowMinWindowMinutes, so a
     * stored 0 is shown as that default rather than as 0.
     */
    var allowedMinutes by remember {
        mutableStateOf(
            existingAction?.allowedDailyMinutes?.takeIf { it > 0 }?.toString()
                ?: Routines.AllowMinWindowMinutes.toString()
        )
    }

    /**
     * Read during composition because pickTime is called from click callbacks, where LocalContext
     * cannot be read.
     */
    val context = LocalContext.current

    FamSafeCard {
        Text(
            if (existingAction == null) "New event" else "Edit event",
            fontWeight = FontWeight.Bold
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair maps the stored mode key to its chip label, and only the key is kept in
            // state.
            listOf(
                "block" to "Pause",
                "allow" to "Allow only",
                "lock" to "Lock phone"
            ).forEach { (key, text) ->
                FilterChip(
                    selected = mode == key,
                    onClick = { mode = key },
                    label = { Text(text) },
                    modifier = Modifier.heightIn(min = 44.dp)
                )
            }
        }

        // Lock mode hides the target picker, but target keeps whatever was chosen before and is
        // still passed on save.
        if (mode != "lock") {
            Text(
                "Apps or category",
                style = MaterialTheme.typography.labelLarge,
                color = Slate
            )
            // With no categories the row below has no chips, so a new event keeps a null target
            // and Done stays disabled unless the mode is lock.
            if (categories.isEmpty()) {
                Text(
                    "No categories or apps reported for this child yet.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Slate
                )
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(categories) { category ->
                    FilterChip(
                        selected = target == category,
                        onClick = { target = category },
                        label = { Text(category) }
                    )
                }
            }
        } else {
            Text(
                "Shows FamSafe's lock screen. Calls and emergency access still work. " +
                        "Android's own screen lock is never changed.",
                style = MaterialTheme.typography.bodySmall,
                color = Slate
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each picker starts from the current text and writes its result back into the state,
            // which recomposes the button label.
            FamSafeSecondaryButton(
                "From $fromTime",
                { pickTime(context, fromTime) { fromTime = it } },
                Modifier.weight(1f),
                icon = Icons.Outlined.Schedule
            )
            FamSafeSecondaryButton(
                "Until $untilTime",
                { pickTime(context, untilTime) { untilTime = it } },
                Modifier.weight(1f),
                icon = Icons.Outlined.Schedule
            )
        }
        // An earlier "until" is not a mistake to reject, it is the next morning.
        if (untilTime < fromTime) {
            // Plain string order works because both times are zero-padded, so "07:00" < "22:00"
            // marks an event from 22:00 to 07:00 as overnight.
            Text(
                "Ends the next morning.",
                style = MaterialTheme.typography.bodySmall,
                color = Slate
            )
        }

        // Only an allow choice has a daily allowance.
        if (mode == "allow") {
            // Input keeps only digits, at most three, so typing "12a45" leaves "124". An empty
            // field reaches validatedAction as null through toIntOrNull.
            OutlinedTextField(
                allowedMinutes,
                { allowedMinutes = it.filter(Char::isDigit).take(3) },
                Modifier.fillMaxWidth(),
                label = { Text("Minutes allowed each day") },
                supportingText = {
                    Text(
                        "After the allowed minutes they are told about it. " +
                                "They keep using the app until it is turned off."
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Done stays disabled while both times are equal, and outside lock mode until a target
            // is chosen. allowedMinutes is sent even when the mode is not allow.
            FamSafePrimaryButton(
                "Done",
                {
                    // validatedAction receives the raw "HH:mm" text and the existing action, and
                    // its result goes straight to onSave with no further check here.
                    onSave(
                        Routines.validatedAction(
                            existingAction = existingAction,
                            mode = mode,
                            target = target,
                            from = fromTime,
                            until = untilTime,
                            allowedMinutes = allowedMinutes.toIntOrNull()
                        )
                    )
                },
                Modifier.weight(1f),
                // A lock needs no app or category.
                enabled = fromTime != untilTime &&
                        (mode == "lock" || target != null)
            )
            // Cancel discards every local edit and passes nothing back.
            FamSafeSecondaryButton("Cancel", onDismiss)
        }
    }
}
