/*
 * Composable pieces that show a routine set. The day preview maps each minute of the day onto the
 * box width, drawing a colored bar for each matching action and a thin marker at the minute taken
 * from the shared float state. The today card looks up today's routine, then lists its current
 * values and the next change. The small setters write new values into Compose state holders, so
 * any composable reading them recomposes.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.routines.RoutineActionDto
import com.melrelia.messagingapp.routines.RoutineDto
import com.melrelia.messagingapp.routines.RoutineSetDto
import com.melrelia.messagingapp.routines.RoutineTargetDto
import com.melrelia.messagingapp.routines.lockAt
import com.melrelia.messagingapp.routines.nextChange
import com.melrelia.messagingapp.routines.parseTime
import com.melrelia.messagingapp.routines.previewAt
import com.melrelia.messagingapp.routines.routineFor
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import java.time.LocalDateTime

// Draws one target's day timeline: a bar per matching action plus the current-time marker.
@Composable
internal fun dayPreviewBoxContent(
    dto: RoutineDto,
    target: RoutineTargetDto,
    state: MutableFloatState,
    scope: BoxWithConstraintsScope
) {
    // Device targets show only lock actions. Other targets show non-lock actions whose target
    // equals this one.
    val actions: List<RoutineActionDto> = dto.actions.filter { a ->
        when {
            target.type == "device" -> a.kind == "lock"
            a.kind == "lock" -> false
            a.target != target -> false
            else -> true
        }
    }
    for (a in actions) {
        // Converts the time to minutes since midnight, e.g. 07:30 gives 27000 seconds, which is
        // 450. An unparsable or null time counts as 0.
        val startMin = parseTime(a.start)?.toSecondOfDay()?.div(60) ?: 0
        val endMin = parseTime(a.end)?.toSecondOfDay()?.div(60) ?: 0
        // An action that runs past midnight is drawn as two segments.
        val segs = if (startMin < endMin) listOf(startMin to endMin)
        else listOf(startMin to 24 * 60, 0 to endMin)
        // For 22:00 to 06:00 the segments are (1320, 1440) and (0, 360). Equal start and end fall
        // to the split branch, so 08:00 to 08:00 covers the whole day.
        for ((s, e) in segs) {
            // Minutes scale linearly to the width, e.g. minute 360 in a 300.dp box sits at 75.dp
            // with the same scale for widths.
            val x = scope.maxWidth * (s / 1440f)
            val w = scope.maxWidth * ((e - s) / 1440f)
            val segment = Modifier.offset(x = x).width(w).fillMaxHeight()
            val modifier = segment.background(kindColor(a.kind))
            Box(modifier)
        }
    }
    // The marker uses the same 1440-minute scale as the bars. It is drawn last, so it sits above
    // them.
    val xPos = scope.maxWidth * (dayPreviewMinute(state) / 1440f)
    val factoryModifier = Modifier.offset(x = xPos).width(2.dp).fillMaxHeight().background(cobalt)
    Box(factoryModifier)
}
private fun dayPreviewSetProgress(state: MutableFloatState, value: Float) { state.floatValue = value }
/**
 * Routes slider changes through the private setter into the float state that the preview reads.
 */
internal fun dayPreviewOnChange(state: MutableFloatState, value: Float) { dayPreviewSetProgress(state, value) }

@Composable
fun RoutineTodayCard(dto: RoutineSetDto?, now: LocalDateTime) {
    FamSafeCard(
        padding = 14.dp,
        spacing = 6.dp
    ) {
        // Stays null when there is no routine set or no routine for today's date, which triggers
        // the fallback title below.
        val today = dto?.let { it.routineFor(now.toLocalDate()) }

        Text(
            text = "Today's routine",
            color = slate,
            style = MaterialTheme.typography.labelLarge
        )
        Text(
            text = today?.name ?: "No routine today",
            color = obsidian,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        // Current values and the next change are listed when a routine applies today or a lock
        // from yesterday's routine still holds.
        if (dto != null && (today != null || dto.lockAt(now) != null)) {
            // Each entry is a pair shown as "first: second".
            for (item in dto.previewAt(now)) {
                Text(
                    text = "${item.first}: ${item.second}",
                    color = obsidian,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The first element is a date-time, but only its time of day is printed.
            val next = dto.nextChange(now)
            if (next != null) {
                Text(
                    text = "Next change at ${next.first.toLocalTime()}: ${next.second}",
                    color = cobalt,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // Shown whether or not a routine applies.
        Text(
            text = "Only your guardian can change your routine.",
            color = slate,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Replaces the held text. Compose readers of this state recompose with the new value.
 */
private fun setRoutineBuilderText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Each of these editor setters swaps in the whole new value rather than changing it in place.
 */
internal fun setActionEditorText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Takes a full target object, so the editor's selected target changes at once.
 */
internal fun setActionEditorTarget(state: MutableState<RoutineTargetDto>, value: RoutineTargetDto) { state.value = value }

/**
 * Plain assignment, with no checking of the text.
 */
internal fun setActionEditorText2(state: MutableState<String>, value: String) { state.value = value }

/**
 * Same assignment pattern as the other editor text setters.
 */
internal fun setActionEditorText3(state: MutableState<String>, value: String) { state.value = value }

/**
 * Writes the value straight into the given state holder.
 */
internal fun setActionEditorText4(state: MutableState<String>, value: String) { state.value = value }
