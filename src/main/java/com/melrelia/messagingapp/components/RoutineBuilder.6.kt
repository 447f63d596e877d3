/*
 * Provides the helpers for a routine action editor and a composable day preview of one routine.
 * The editor helpers read and write caller-owned MutableState fields, and actionEditorSave
 * assembles a RoutineActionDto from their current values. DayPreview picks a day to show and keeps
 * a minute-of-day slider state keyed on the routine id. It draws one bar per affected target and
 * lists what previewAt reports at the chosen minute.
 */
package com.melrelia.messagingapp.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.routines.RoutineActionDto
import com.melrelia.messagingapp.routines.RoutineDto
import com.melrelia.messagingapp.routines.RoutineSetDto
import com.melrelia.messagingapp.routines.RoutineTargetDto
import com.melrelia.messagingapp.routines.label
import com.melrelia.messagingapp.routines.previewAt
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

/**
 * The value is returned as a float; callers truncate it with toLong, so a slider at 90.7 gives 90
 * minutes, or 01:30.
 */
internal fun dayPreviewMinute(state: MutableFloatState) = state.floatValue

/**
 * Builds the edited action and hands it to [function]. A lock always targets the whole
 * device; without a chosen target nothing is committed. Daily minutes only apply to
 * "allow" actions with a positive value.
 */
internal fun actionEditorSave(function: (RoutineActionDto) -> Unit, dto: RoutineActionDto?, state: MutableState<String>, state1: MutableState<RoutineTargetDto>, state2: MutableState<String>, state3: MutableState<String>, state4: MutableState<String>) {
    val target = if (actionEditorFieldMode(state) == "lock") {
        RoutineTargetDto(type = "device")
    } else {
        // The return exits actionEditorSave entirely, so function is never called while no target
        // is chosen.
        actionEditorFieldTarget(state1) ?: return
    }
    function(
        RoutineActionDto(
            dto?.id ?: UUID.randomUUID().toString().replace("-", "").take(16),
            actionEditorFieldMode(state),
            target,
            actionEditorFieldStartTime(state2),
            actionEditorFieldEndTime(state3),
            actionEditorFieldDuration(state4).toIntOrNull()
                ?.takeIf { actionEditorFieldMode(state) == "allow" && it > 0 },
        )
    )
}
internal fun actionEditorSelectMode(s: String, state: MutableState<String>) {
    setActionEditorText(state, s)
}
@Composable
internal fun actionEditorModeLabel(s: String) {
    Text(text = s)
}
internal fun actionEditorTargetRow(list: List<RoutineTargetOption>, state: MutableState<RoutineTargetDto>, lazyRow: LazyListScope) {
    // LazyRow keys must be unique, so two options that produce the same key string would clash.
    lazyRow.items(
        count = list.size,
        key = { list[it].let { targetOptionKey(it) } },
    ) { i -> actionEditorRowItem(list, state, i) }
}
private fun targetOptionKey(option: RoutineTargetOption) =
    option.target.type + (option.target.category_id ?: option.target.packages?.joinToString(", "))
internal fun actionEditorPickStart(state: MutableState<String>, context: Context) {
    // The picker starts from the current start text, and the picked value is written back into the
    // same state.
    actionEditorPick(context, actionEditorFieldStartTime(state)) { setActionEditorText2(state, it) }
}
internal fun actionEditorPickEnd(state: MutableState<String>, context: Context) {
    actionEditorPick(context, actionEditorFieldEndTime(state)) { setActionEditorText3(state, it) }
}
// Keeps only digits, at most four of them.
internal fun actionEditorDurationChange(state: MutableState<String>, v: String) {
    setActionEditorText4(state, v.filter { it.isDigit() }.take(4))
}
/**
 * Preview of the routine on its next scheduled day within a week (today if none):
 * a bar per affected target and a slider to see what applies at a chosen minute.
 */
@Composable
internal fun DayPreview(dto: RoutineDto) {
    // Keying remember on dto.id resets the slider to the current minute when another routine is
    // shown. Integer division drops seconds, so 14:35:50 gives 875.
    val dayMin = remember(dto.id) { mutableFloatStateOf((LocalTime.now().toSecondOfDay() / 60).toFloat()) }
    val today = LocalDate.now()
    // The search covers today and the next six days. dayOfWeek.value runs from 1 for Monday to 7
    // for Sunday, so dto.days must use that numbering, and an empty set falls back to today.
    val displayDay = generateSequence(today) { it.plusDays(1) }.take(7)
        .firstOrNull { it.dayOfWeek.value in dto.days } ?: today
    // The set holds only a copy of this routine, forced on, so dto itself is left unchanged.
    val set = RoutineSetDto(routines = listOf(dto.copy(enabled = true)))
    // For example, slider 875 probes 14:35 on displayDay.
    val probeAt = displayDay.atStartOfDay().plusMinutes(dayPreviewMinute(dayMin).toLong())
    // The device row always comes first. Lock actions are left out because they always target the
    // device, and distinct drops repeated targets.
    val rows = (listOf(RoutineTargetDto("device")) +
        dto.actions.filter { it.kind != "lock" }.map { it.target }.distinct())
    FamSafeCard(
        padding = 12.dp,
        spacing = 8.dp,
    ) {
        Text("Day preview", fontWeight = FontWeight.Bold, color = obsidian)
        rows.forEach { row ->
            val label = row.label()
            Text(label, color = slate, style = MaterialTheme.typography.labelMedium)
            BoxWithConstraints(
                Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp)).background(alabaster),
            ) {
                dayPreviewBoxContent(dto, row, dayMin, this)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            listOf("00", "06", "12", "18", "24").forEach {
                Text(it, color = slate, style = MaterialTheme.typography.labelSmall)
            }
        }
        // 0 to 1439 covers each minute of one day, ending at 23:59.
        Slider(
            value = dayPreviewMinute(dayMin),
            onValueChange = { dayPreviewOnChange(dayMin, it) },
            valueRange = 0f..1439f,
        )
        // LocalTime prints as "14:35" when seconds are zero, which holds here since only whole
        // minutes are added.
        Text("At ${probeAt.toLocalTime()}:", fontWeight = FontWeight.SemiBold)
        // Each previewAt entry is destructured into a row name and its status.
        set.previewAt(probeAt).forEach { (row, status) ->
            Text("$row — $status", color = obsidian, style = MaterialTheme.typography.bodySmall)
        }
    }
}
