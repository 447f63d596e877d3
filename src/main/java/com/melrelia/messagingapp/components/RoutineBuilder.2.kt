/*
 * Shows the routines as a horizontally scrolling row of chips. The chip whose id matches
 * selectedRoutine is marked, and the row ends with a button that opens a menu of routine types.
 * The component keeps only the menu's open flag. Selecting and creating go back through the
 * callbacks, so the caller must update routines and selectedRoutine for the row to change.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melrelia.messagingapp.routines.RoutineDto

@Composable
fun RoutineBuilder(
    routines: List<RoutineDto>,
    selectedRoutine: RoutineDto?,
    onRoutineSelected: (RoutineDto) -> Unit,
    onCreateRoutine: (routineType: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps the flag across recompositions, but it resets when the component leaves the
    // composition.
    var showNewRoutineMenu by remember { mutableStateOf(false) }

    Column(modifier) {
        // Existing routines, followed by the "New routine" button and its type menu
        LazyRow {
            // Keying by id keeps each chip tied to its routine when the list changes. Lazy list
            // keys must be unique, so two routines with the same id make the row fail.
            items(routines, key = { it.id }) { routine ->
                FilterChip(
                    selected = routine.id == selectedRoutine?.id,
                    onClick = { onRoutineSelected(routine) },
                    label = { Text(routine.name) },
                )
            }
            item {
                // Putting the button and its menu in one Box anchors the dropdown to the button.
                Box(Modifier, Alignment.TopStart) {
                    FamSafeTertiaryButton(
                        labelText = "New routine",
                        onClick = { showNewRoutineMenu = true },
                        leadingIcon = Icons.Outlined.Add,
                    )
                    DropdownMenu(
                        expanded = showNewRoutineMenu,
                        onDismissRequest = { showNewRoutineMenu = false },
                    ) {
                        // Each pair maps the type string sent to onCreateRoutine to its shown
                        // label. For example, choosing "Weekend" closes the menu, then passes
                        // "weekend".
                        listOf(
                            "school_day" to "School Day",
                            "weekend" to "Weekend",
                            "school_holiday" to "School Holiday",
                            "custom" to "Custom routine",
                        ).forEach { (routineType, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    showNewRoutineMenu = false
                                    onCreateRoutine(routineType)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
