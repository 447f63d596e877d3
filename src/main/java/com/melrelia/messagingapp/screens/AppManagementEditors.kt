/*
 * Provides two Compose editors for app management. One adds categories, toggles their blocked
 * state and deletes them. The other edits one app's category and its daily minute limit. Neither
 * editor changes the DTOs it receives: each edit goes out through a callback, and the screen only
 * updates when the caller passes new lists or DTOs back in. Local state holds only draft text and
 * whether the dropdown is open. The shared enabled flag turns off every field, switch and button
 * in an editor at once.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.api.AppCategoryDto
import com.melrelia.messagingapp.api.AppRuleDto
import com.melrelia.messagingapp.components.FamSafeCard
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.designLine
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/**
 * Renders a name field with an Add button, then one row per category with a block switch and a
 * delete button.
 */
@Composable
internal fun AppCategoriesEditor(
    categories: List<AppCategoryDto>,
    enabled: Boolean,
    onAdd: (String) -> Unit,
    onToggle: (AppCategoryDto) -> Unit,
    onDelete: (AppCategoryDto) -> Unit,
) {
    // Draft category name, kept across recompositions and cleared after each Add.
    var name by remember { mutableStateOf("") }
    FamSafeCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start) {
            Text("Family categories", color = obsidian, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any edit that would make the text longer than 80 characters is dropped whole
                // rather than cut, so pasting 100 characters leaves the previous text unchanged.
                OutlinedTextField(value = name, onValueChange = { if (it.length <= 80) name = it },
                    modifier = Modifier.weight(1f), singleLine = true, enabled = enabled,
                    label = { Text("Name") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = cobalt,
                        unfocusedBorderColor = designLine,
                        focusedLabelColor = cobalt,
                        unfocusedLabelColor = slate
                    ),
                    shape = RoundedCornerShape(14.dp))
                // The button stays disabled for blank input, so "   " can't be added, and "  Games
                // " is sent as "Games". The field is cleared right after the callback returns,
                // whether or not the caller accepts the name, and duplicate names are not checked
                // here.
                FamSafePrimaryButton("Add", { onAdd(name.trim()); name = "" },
                    Modifier.heightIn(min = 48.dp),
                    enabled = enabled && name.isNotBlank(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp))
            }
            Text("Deleting a category moves its apps to Uncategorized and preserves individual rules.",
                color = slate, style = MaterialTheme.typography.bodySmall)
            // Rows follow the order of the given list; an empty list shows only the header, the
            // field and the hint.
            categories.forEach { category ->
                Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp),
                    color = alabaster, border = BorderStroke(1.dp, designLine)) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(category.name, color = obsidian, fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleSmall)
                            Text("Block category", color = slate, style = MaterialTheme.typography.bodySmall)
                        }
                        // The new checked value is ignored: onToggle receives the category, and
                        // the caller must flip is_blocked. The switch keeps showing the old state
                        // until a new list arrives.
                        Switch(
                            checked = category.is_blocked,
                            onCheckedChange = { onToggle(category) },
                            enabled = enabled,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = coral,
                                uncheckedTrackColor = designLine
                            )
                        )
                        // Deletion fires straight away, with no confirmation step in this code.
                        IconButton(
                            onClick = { onDelete(category) },
                            modifier = Modifier.size(36.dp),
                            enabled = enabled
                        ) { Icon(Icons.Outlined.Delete, contentDescription = "Delete category") }
                    }
                }
            }
        }
    }
}

/**
 * Edits one app's rule. Choosing a category sends it at once, while the limit is only sent when
 * Save is pressed.
 */
@Composable
internal fun AppRuleEditor(
    app: AppRuleDto,
    categories: List<AppCategoryDto>,
    enabled: Boolean,
    onCategory: (String?) -> Unit,
    onLimit: (Int?) -> Unit,
) {
    // Whether the category dropdown is open.
    var menu by remember { mutableStateOf(false) }
    // Keyed on package name and saved limit, so the draft resets when the composable shows another
    // app or the saved limit changes. For example, after a save returns dailyLimit 30 the field
    // shows "30", and a null limit shows an empty field.
    var limit by remember(app.package_name, app.dailyLimit) {
        mutableStateOf(app.dailyLimit?.toString().orEmpty())
    }
    // Blank means unlimited; otherwise the limit must be 0..1440 minutes.
    val value = limit.toIntOrNull()
    // Cases: "" is valid (unlimited), "45" is valid, "1441" and "-5" parse but fall outside the
    // range, and "abc" parses to null, so all three are invalid. The field accepts any text, so
    // this check alone decides whether Save is enabled.
    val valid = limit.isEmpty() || (value != null && value in 0..1440)
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp),
        color = alabaster, border = BorderStroke(1.dp, designLine)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box {
                // The label shows app.category as given, or "Uncategorized" when it is null.
                FamSafeSecondaryButton(
                    "Category: ${app.category ?: "Uncategorized"}",
                    { menu = true },
                    Modifier.fillMaxWidth(),
                    enabled,
                    leadingIcon = Icons.Outlined.Category
                )
                // "Uncategorized" comes first and passes null, then each category passes its id.
                // Every item closes the menu before calling back.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text("Uncategorized") }, onClick = {
                        menu = false
                        onCategory(null)
                    })
                    categories.forEach { category ->
                        DropdownMenuItem(text = { Text(category.name) }, onClick = {
                            menu = false
                            onCategory(category.id)
                        })
                    }
                }
            }
            // Shown whenever the app's category is blocked, whatever the limit is.
            if (app.category_blocked) Text("Blocked by category", color = coral,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = limit,
                    onValueChange = { limit = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    enabled = enabled,
                    isError = !valid,
                    label = { Text("daily_limit_minutes") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = cobalt,
                        unfocusedBorderColor = designLine,
                        focusedLabelColor = cobalt,
                        unfocusedLabelColor = slate
                    ),
                    shape = RoundedCornerShape(14.dp)
                )
                // Because valid gates this button, the value sent is either null (blank, meaning
                // unlimited) or an int in 0..1440. For example, "0" sends 0 and "1440" sends 1440.
                FamSafePrimaryButton("Save", { onLimit(limit.toIntOrNull()) },
                    Modifier.heightIn(min = 48.dp),
                    enabled = enabled && valid,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp))
            }
            Text("Blank: unlimited · 0: paused · Resets at local midnight",
                color = slate, style = MaterialTheme.typography.bodySmall)
        }
    }
}
