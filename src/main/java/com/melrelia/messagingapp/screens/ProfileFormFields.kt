/*
 * Provides profile form inputs and the option lists they draw on: a free-text city field, a
 * read-only date field filled from a calendar dialog, and a gender menu with fixed choices. Each
 * field is controlled by its caller through value and onValueChange and keeps only its own open or
 * expanded flag. The language and time zone lists are built once, when the file's top-level
 * properties are first initialized.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.TimeZone

/** Languages offered in Settings, by their own names. */
val LANGUAGES: List<String> = Locale.getAvailableLocales()
    .map { it.getDisplayLanguage(it).replaceFirstChar { c -> c.titlecase(it) } }
    .filter { it.isNotBlank() }
    .distinct()
    .sorted()

/** The time zone ids this device knows. */
val TIMEZONES: List<String> = TimeZone.getAvailableIDs().sorted()

/** City or area typed by the user. */
@Composable
fun LocationPicker(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("City / area") },
        singleLine = true,
        leadingIcon = { Icon(Icons.Outlined.LocationCity, contentDescription = null) },
        modifier = modifier,
    )
}

/** A date as yyyy-MM-dd, picked from a calendar dialog; the field itself is read-only. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Only the dialog's visibility is local; the date itself always comes from value.
    var open by remember { mutableStateOf(false) }
    // readOnly is set and onValueChange is a no-op, so typing cannot change the field; the only
    // writer is the dialog's OK button.
    OutlinedTextField(
        value = value,
        onValueChange = {},
        readOnly = true,
        label = { Text(label) },
        singleLine = true,
        trailingIcon = {
            IconButton(onClick = { open = true }) {
                Icon(Icons.Outlined.CalendarMonth, contentDescription = "Pick a date")
            }
        },
        modifier = modifier,
    )
    if (open) {
        // value is parsed as an ISO date, so "2010-03-05" becomes midnight UTC of that day in
        // epoch millis. A blank or malformed value yields null, and the picker opens with nothing
        // selected.
        val initial = runCatching { LocalDate.parse(value).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
        // Created inside the if, so the state is forgotten when the dialog closes, and reopening
        // starts again from the current value.
        val state = rememberDatePickerState(initialSelectedDateMillis = initial)
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // The conversion back uses UTC, the same zone as the initial value, so the
                        // chosen day is not shifted by the device's offset. With no selection, OK
                        // only closes the dialog.
                        onValueChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                    }
                    open = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Cancel") } },
        ) {
            DatePicker(state = state)
        }
    }
}

/**
 * A fixed list. A value outside it is still shown in the field but cannot be chosen from the menu.
 */
private val GENDERS = listOf("Female", "Male", "Non-binary", "Prefer not to say")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GenderDropdown(value: String, onValueChange: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // The box toggles expanded when the anchored field is tapped; PrimaryNotEditable makes the
    // whole read-only field open the menu.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text("Gender") },
            singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking an option reports it before closing, so the caller's state updates in the
            // same click.
            GENDERS.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onValueChange(option)
                        expanded = false
                    },
                )
            }
        }
    }
}
