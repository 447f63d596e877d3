/*
 * Renders a quick-actions button whose dropdown either sends a preset message through onSend or
 * opens a dialog for entering one coordinate pair. The dialog's confirm button parses both fields
 * as doubles and passes them to FriendActions.meeting. A result is sent and the dialog reset,
 * while any failure only raises the error flag. Menu, dialog, field text and error flag are held
 * in remembered state, so they survive recomposition of this call.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.melrelia.messagingapp.R
import com.melrelia.messagingapp.utils.FriendActions

@Composable
fun FriendQuickActions(onSend: (String) -> Unit) {
    var menuExpanded by remember { mutableStateOf(false) }
    var dialogVisible by remember { mutableStateOf(false) }
    var latitude by remember { mutableStateOf("") }
    var longitude by remember { mutableStateOf("") }
    // This flag is set only by a failed confirm and cleared only by a successful one, so typing
    // new text does not hide the error.
    var coordinateError by remember { mutableStateOf(false) }

    TextButton(onClick = { menuExpanded = true }) {
        Text(stringResource(R.string.quick_actions))
    }
    DropdownMenu(
        expanded = menuExpanded,
        onDismissRequest = { menuExpanded = false },
    ) {
        // Each entry in FriendActions.messages becomes one item, in list order, and choosing it
        // closes the menu and sends that text unchanged.
        FriendActions.messages.forEach { message ->
            DropdownMenuItem(
                text = { Text(message) },
                onClick = {
                    menuExpanded = false
                    onSend(message)
                },
            )
        }
        // The menu is closed before the dialog is shown, so it does not stay expanded behind it.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.quick_action_send_location)) },
            onClick = {
                menuExpanded = false
                dialogVisible = true
            },
        )
    }

    // Dismissing or cancelling only hides the dialog and leaves the typed coordinates and any
    // error message in place for the next opening.
    if (dialogVisible) {
        AlertDialog(
            onDismissRequest = { dialogVisible = false },
            title = { Text(stringResource(R.string.quick_action_send_location)) },
            text = {
                Column {
                    Text("Send one selected point in this chat. This does not enable tracking.")
                    OutlinedTextField(
                        value = latitude,
                        onValueChange = { latitude = it },
                        label = { Text(stringResource(R.string.quick_action_latitude)) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = longitude,
                        onValueChange = { longitude = it },
                        label = { Text(stringResource(R.string.quick_action_longitude)) },
                        singleLine = true,
                    )
                    if (coordinateError) {
                        Text("Enter valid coordinates.")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val message = runCatching {
                            FriendActions.meeting(latitude.toDouble(), longitude.toDouble())
                        }.getOrNull()
                        if (message == null) {
                            coordinateError = true
                        } else {
                            // The fields and the error flag are reset only after a successful
                            // send, so the next opening starts empty.
                            onSend(message)
                            dialogVisible = false
                            latitude = ""
                            longitude = ""
                            coordinateError = false
                        }
                    },
                ) {
                    Text(stringResource(R.string.quick_action_share_location))
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogVisible = false }) {
                    Text(stringResource(R.string.quick_action_cancel))
                }
            },
        )
    }
}
