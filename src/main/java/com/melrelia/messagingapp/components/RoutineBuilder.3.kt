/*
 * Draws one timeline row per routine action and a list of validation errors, and routes action
 * selection, save, delete and weekday changes through callbacks the caller supplies. The caller
 * owns the selected action id and hands in the current value plus a setter. Helpers that end
 * editing set it back to null, and the id "new" opens the editor for an action not yet added.
 * Weekday numbers follow java.time.DayOfWeek, 1 for Monday through 7 for Sunday, and daysText
 * relies on that.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.routines.RoutineActionDto
import com.melrelia.messagingapp.routines.RoutineDto
import com.melrelia.messagingapp.ui.theme.BlueFaint
import com.melrelia.messagingapp.ui.theme.Cobalt
import com.melrelia.messagingapp.ui.theme.Coral
import com.melrelia.messagingapp.ui.theme.DesignLine
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate

@Composable
internal fun TimelineRow(
    a: RoutineActionDto,
    selected: Boolean,
    onToggle: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
) {
    // A selected row gets the faint blue fill, so the highlight follows whatever id the caller
    // compares against.
    Surface(
        color = if (selected) BlueFaint else Color.White,
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, DesignLine)
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A thin vertical strip coloured by the action's kind. The edit icon uses the same
            // colour, which ties the two together visually.
            Box(modifier = Modifier.width(5.dp).height(40.dp).background(kindColor(a.kind), RoundedCornerShape(3.dp)))
            Column(modifier = Modifier.weight(1f)) {
                // Start and end are compared as text, so the order is correct only when both times
                // have the same width. For example, start 22:00 and end 06:00 gives "06:00" <
                // "22:00", and the label reads "22:00 – 06:00 (next day)".
                val endNextDay = a.end < a.start
                val label = a.start + " – " + a.end + (if (endNextDay) " (next day)" else "")
                Text(label, fontWeight = FontWeight.Bold, color = Obsidian)
                Text(actionSummary(a), color = Slate, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onToggle) { Icon(Icons.Default.Edit, null, tint = kindColor(a.kind), modifier = Modifier.size(18.dp)) }
            IconButton(onClick = onDuplicate) { Icon(Icons.Outlined.ContentCopy, "Duplicate event", modifier = Modifier.size(18.dp)) }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Close, null, tint = Slate, modifier = Modifier.size(16.dp)) }
        }
    }
}

@Composable
internal fun ColumnScope.ValidationErrors(errors: List<String>) {
    Text("Fix before saving", color = Coral, fontWeight = FontWeight.Bold)
    // Each error gets its own bullet line. An empty list still shows the heading, so callers
    // should render this only when there are errors.
    errors.forEach { Text("• $it", color = Obsidian, style = MaterialTheme.typography.bodySmall) }
}

// ── Action selection ──

internal fun toggleSelectedAction(a: RoutineActionDto, selectedActionId: String?, setSelectedActionId: (String?) -> Unit) {
    // Tapping the row that is already selected clears the selection, and tapping any other row
    // selects that one.
    setSelectedActionId(if (selectedActionId == a.id) null else a.id)
}

private fun moveActionUp(onMoveUp: (String, RoutineActionDto) -> Unit, r: RoutineDto, a: RoutineActionDto) {
    onMoveUp(r.id, a)
}

// Clears the selection when the deleted action was the one being edited.
internal fun deleteAction(
    onDeleteAction: (String, String) -> Unit,
    r: RoutineDto,
    a: RoutineActionDto,
    selectedActionId: String?,
    setSelectedActionId: (String?) -> Unit,
) {
    onDeleteAction(r.id, a.id)
    // The selection is cleared only when the deleted action was the one being edited, so an open
    // editor for another action stays open.
    if (selectedActionId == a.id) setSelectedActionId(null)
}

internal fun saveAction(onSaveAction: (String, RoutineActionDto) -> Unit, r: RoutineDto, setSelectedActionId: (String?) -> Unit, it: RoutineActionDto) {
    onSaveAction(r.id, it)
    // Saving also closes the editor, after the save callback has run.
    setSelectedActionId(null)
}

internal fun closeActionEditor(setSelectedActionId: (String?) -> Unit) {
    setSelectedActionId(null)
}

// "new" selects the editor for an action that has not been added yet.
internal fun openNewActionEditor(setSelectedActionId: (String?) -> Unit) {
    setSelectedActionId("new")
}

internal fun deleteRoutine(onDelete: (String) -> Unit, r: RoutineDto) { onDelete(r.id) }

// ── Helpers ──

internal fun toggleRoutineDay(onPatch: (RoutineDto) -> Unit, r: RoutineDto, on: Boolean, day: Int) {
    // When on is true the day is currently set and is removed, keeping the existing order.
    // Otherwise it is appended and the list re-sorted, so days [1,3] plus day 2 becomes [1,2,3].
    val days = if (on) (r.days - day) else (r.days + day).sorted()
    onPatch(r.copy(days = days))
}

@Composable
internal fun RowScope.DayButtonText(label: String, on: Boolean) {
    Text(label, color = if (on) Color.White else Cobalt, fontWeight = FontWeight.Bold)
}

fun daysText(days: List<Int>): String {
    val sorted = days.sorted()
    // The matches use the sorted list and exact equality. Duplicates such as [1,1,2,3,4,5]
    // therefore miss "Weekdays" and fall through to the day names.
    if (sorted == listOf(1, 2, 3, 4, 5)) return "Weekdays"
    if (sorted == listOf(6, 7)) return "Weekends"
    if (sorted == (1..7).toList()) return "Every day"
    if (sorted == emptyList<Int>()) return "No days"
    // Each number becomes a three-letter title-case name, so [3,1] gives "Mon Wed". DayOfWeek.of
    // throws for any value outside 1..7.
    return days.sorted().joinToString(" ") { d -> java.time.DayOfWeek.of(d).name.take(3).lowercase().replaceFirstChar { it.titlecase() } }
}
