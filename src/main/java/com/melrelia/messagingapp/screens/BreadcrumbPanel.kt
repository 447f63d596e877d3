package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/**
 * Panel for replaying a member's recorded location trail from the last 24 hours.
 *
 * Stateless: every input is passed in, and every change is reported back through a
 * callback.
 *
 * @param load The current trail load state.
 * @param name The trailed member's display name.
 * @param index Current scrubber index into the trail; clamped to its bounds.
 * @param playing Whether playback is currently running.
 * @param now Reference time used when formatting point times.
 * @param onScrub Called with a new index when the slider moves.
 * @param onPlay Called when the play/pause button is tapped.
 * @param onRetry Called to retry after a failed load.
 * @param onClose Called when the panel's close button is tapped.
 */
@Composable
fun BreadcrumbPanel(
    load: TrailLoad,
    name: String,
    index: Int,
    playing: Boolean,
    now: Long,
    onScrub: (Int) -> Unit,
    onPlay: () -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.testTag("breadcrumb_panel"),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, obsidian.copy(alpha = 0.08f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight makes the title take the leftover width, which keeps Close pinned to
                // the end of the row.
                Text(
                    name + " · last 24 hours",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = obsidian
                )
                // Zero vertical padding with a 36dp minimum height keeps the header compact while
                // leaving the button tappable.
                TextButton(
                    onClick = onClose,
                    modifier = Modifier.heightIn(min = 36.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) { Text("Close") }
            }

            // Status line, shown only when trailStatusText has something to report.
            val statusText = trailStatusText(load, name)
            // The trail is non-null only in the Loaded state, so every branch that uses points
            // also implies a successful load.
            val trail = (load as? TrailLoad.Loaded)?.trail
            if (statusText != null) {
                // Failures and denials are both colored as errors.
                val denied = load is TrailLoad.Forbidden
                val errored = load is TrailLoad.Failed
                Text(
                    statusText,
                    modifier = Modifier.testTag("breadcrumb_status"),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (errored || denied) MaterialTheme.colorScheme.error else slate
                )
                // The progress bar shows only while loading, and only if trailStatusText also
                // returns text for that state.
                if (load is TrailLoad.Loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = cobalt)
                }
                // Only Failed offers Retry. Forbidden is colored as an error but gets no retry
                // button.
                if (errored) TextButton(onClick = onRetry) { Text("Retry") }

                // A single point has nothing to scrub, so only its time is shown.
                if (trail != null && trail.points.size == 1) {
                    // Reached only inside the status branch, so the single-point time appears only
                    // when trailStatusText returns a non-null line for the loaded trail.
                    Text(
                        "Recorded " + Breadcrumbs.label(trail.points[0].time, now),
                        style = MaterialTheme.typography.bodySmall,
                        color = slate
                    )
                }
            }

            // Scrubber — only rendered once there is more than one point to move between.
            if (trail != null && trail.points.size > 1) {
                val lastIndex = trail.points.lastIndex
                // The caller's index is not trusted to be in range, so it is clamped before any
                // list access. With 5 points and an index of 9, this shows point 4. lastIndex is
                // at least 1 here, so the range is never empty.
                val clamped = index.coerceIn(0, lastIndex)
                // Only the final point counts as live, and it gets the "Latest · " prefix on the
                // selected-time label.
                val live = clamped == lastIndex
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Play/pause toggle.
                    val playDescription = remember<SemanticsPropertyReceiver.() -> Unit>(playing) {
                        { contentDescription = if (playing) "Pause trail playback" else "Play trail" }
                    }
                    // The 44dp circle is the whole tap target for play/pause. The glyph inside is
                    // only visual, and the description comes from the semantics.
                    Surface(
                        onClick = onPlay,
                        modifier = Modifier.size(44.dp).semantics(properties = playDescription),
                        shape = CircleShape,
                        color = cobalt.copy(alpha = 0.15f)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                if (playing) "⏸" else "▶",
                                color = cobalt,
                                fontSize = 18.sp
                            )
                        }
                    }
                    Column(
                        modifier = Modifier.weight(1f).padding(start = 12.dp),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Time of the first point in the trail.
                            Text(
                                Breadcrumbs.label(trail.points.first().time, now),
                                color = slate,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                // Time of the currently selected point.
                                (if (live) "Latest · " else "") + Breadcrumbs.label(
                                    trail.points[clamped].time,
                                    now
                                ),
                                modifier = Modifier.testTag("breadcrumb_time"),
                                color = cobalt,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Remembered per onScrub so the Slider keeps the same lambda across
                        // recompositions. The slider is continuous (steps = 0), so toInt
                        // truncates: a drag to 2.7 selects index 2, and the last index is reached
                        // only at the very end of the track.
                        val onSliderChange = remember(onScrub) { { value: Float -> onScrub(value.toInt()) } }
                        Slider(
                            value = clamped.toFloat(),
                            onValueChange = onSliderChange,
                            modifier = Modifier.height(28.dp).testTag("breadcrumb_slider"),
                            valueRange = 0f..lastIndex.toFloat(),
                            steps = 0,
                            colors = SliderDefaults.colors(
                                thumbColor = cobalt,
                                activeTrackColor = cobalt,
                                inactiveTrackColor = obsidian.copy(alpha = 0.08f)
                            )
                        )
                    }
                }

                // Point count plus the number of gaps, which are not drawn.
                val gaps = trail.gaps
                // The gap clause is dropped when there are no gaps, and the noun is singular for
                // one gap. For example, 120 points with 2 gaps gives "120 recorded points · 2 gaps
                // with no location recorded (not drawn)".
                Text(
                    "${trail.points.size} recorded points" +
                        (if (gaps == 0) "" else " · $gaps ${if (gaps == 1) "gap" else "gaps"} with no location recorded (not drawn)"),
                    modifier = Modifier.testTag("breadcrumb_summary"),
                    style = MaterialTheme.typography.bodySmall,
                    color = slate
                )
            }
        }
    }
}

/** A small label bubble above a dot, marking a history point. */
@Composable
fun HistoryPointChip(label: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            label,
            modifier = Modifier
                .background(obsidian, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(3.dp))
        // The white 16dp circle is padded by 3dp before the cobalt fill. This leaves a 10dp cobalt
        // dot (16 − 2 × 3) inside a 3dp white ring.
        Box(
            modifier = Modifier.size(16.dp)
                .background(Color.White, CircleShape)
                .padding(3.dp)
                .background(cobalt, CircleShape)
        )
    }
}
