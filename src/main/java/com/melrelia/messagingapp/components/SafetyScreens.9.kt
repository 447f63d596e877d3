/*
 * Builds the restricted-screen view from a RestrictionPresentation: a centered status column, then
 * a card of scheduled-unlock details. The icon, heading text and text colors in the status column
 * all switch on the single accessGranted flag. The schedule text falls back to fixed wording when
 * its fields are null. Both helpers read only the presentation they receive and keep no state of
 * their own.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate

// Locked-screen view: the lock status header followed by a card with the scheduled unlock.
@Composable
fun ScreenLockedContent(
    presentation: RestrictionPresentation,
    modifier: Modifier = Modifier
) {
    Column(modifier) {
        LockedStatusColumn(presentation)
        // ScheduleDetails is a ColumnScope extension, so it can only be called inside a
        // column-scoped block such as the card's content lambda.
        FamSafeCard { ScheduleDetails(presentation) }
    }
}

@Composable
internal fun LockedStatusColumn(presentation: RestrictionPresentation) {
    // The 22.dp padding surrounds the whole group, while the 12.dp spacing separates the icon box,
    // the heading and the explanation.
    Column(Modifier.fillMaxWidth().padding(22.dp), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
        Box(
            Modifier.size(86.dp).background(Color(0xFF35577E), RoundedCornerShape(26.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Only the glyph changes with access; the box color and the white tint stay the same
            // in both states.
            Icon(
                if (presentation.accessGranted) {
                    Icons.Outlined.LockOpen
                } else {
                    Icons.Outlined.Lock
                },
                contentDescription = null,
                modifier = Modifier.size(46.dp),
                tint = Color.White,
            )
        }
        val status = if (presentation.accessGranted) "Access restored" else "Screen time is paused"
        // For example, accessGranted false shows the Lock icon with "Screen time is paused" in
        // white and the explanation in light blue, while true uses the dark Obsidian and Slate
        // colors.
        val color = if (presentation.accessGranted) Obsidian else Color.White
        Text(status, color = color, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(
            presentation.explanation,
            color = if (presentation.accessGranted) Slate else Color(0xFFCAD8EA),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable internal fun ColumnScope.ScheduleDetails(presentation: RestrictionPresentation) {
    Text("SCHEDULED UNLOCK", style = MaterialTheme.typography.labelSmall, color = Slate, fontWeight = FontWeight.Bold)
    // A null unlock shows "Not scheduled" instead of an empty line.
    Text(
        presentation.unlock ?: "Not scheduled",
        style = MaterialTheme.typography.headlineSmall,
        color = Obsidian,
        fontWeight = FontWeight.Bold,
    )
    // A null schedule falls back to a fixed line about guardian management.
    Text(
        presentation.schedule ?: "Your guardian manages this restriction in FamSafe.",
        style = MaterialTheme.typography.bodySmall,
        color = Slate,
    )
}
