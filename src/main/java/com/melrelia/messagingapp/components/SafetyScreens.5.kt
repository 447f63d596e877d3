/*
 * Draws an SOS alert banner from a SosPresentation and switches its background, wording and icon
 * on the presentation's active flag. One composable stacks four parts: a row with the status pill
 * and time, a message block beside a large icon, a divider, and an identity row with an initials
 * badge, name and optional relationship. EmergencyDeep is shared by the active gradient and the
 * badge text, so the initials match the banner's deep red.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.Obsidian

/**
 * Used both as the first stop of the active gradient and as the initials colour in the badge, so
 * changing it recolours both.
 */
private val EmergencyDeep = Color(0xFFA91836)


@Composable
internal fun SosAlertBanner(
    presentation: SosPresentation,
) {
    // The inactive branch is a two-stop gradient of the same Obsidian colour. Both branches of the
    // if then yield a Brush, and the closed banner gets a flat fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (presentation.active) {
                    Brush.linearGradient(listOf(EmergencyDeep, Color(0xFFE4415C)))
                } else {
                    Brush.linearGradient(listOf(Obsidian, Obsidian))
                },
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // SpaceBetween pins the status pill to the left edge and the time to the right, whatever
        // the width of either.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusPill(
                presentation.status,
                Color.White,
                Color.White.copy(alpha = 0.16f),
            )
            Text(
                text = presentation.time,
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column only the width the icon leaves over, so long
            // headlines wrap instead of pushing the 46dp icon off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = if (presentation.active) "IMMEDIATE ATTENTION REQUIRED" else "INCIDENT CLOSED",
                    color = Color(0xFFFFDFE7),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
                // A null headline falls back to a generated line. For example, name "Alex" gives
                // "Alex needs your help", and the body text below also reuses the name while the
                // SOS is active.
                Text(
                    text = presentation.headline ?: "${presentation.name} needs your help",
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text = if (presentation.active) {
                        "An SOS alert was received. Please check on ${presentation.name}."
                    } else {
                        "This SOS is closed. Its history stays on record."
                    },
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A null contentDescription leaves the icon out of accessibility output; the text
            // beside it already states whether the incident is active or closed.
            Icon(
                imageVector = if (presentation.active) Icons.Outlined.Warning else Icons.Outlined.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(46.dp),
                tint = Color.White,
            )
        }

        HorizontalDivider(color = Color.White.copy(alpha = 0.3f))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Initials badge for the person who raised the SOS
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(Color.White.copy(alpha = 0.9f), RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // take(2) never throws on short input. "alex" becomes "AL", a one-letter name
                // shows one letter, and an empty name leaves the badge blank.
                Text(presentation.name.take(2).uppercase(), color = EmergencyDeep, fontWeight = FontWeight.Bold)
            }
            Column {
                Text(presentation.name, color = Color.White, fontWeight = FontWeight.Bold)
                // When relationship is null the name stands alone and no empty line is drawn.
                presentation.relationship?.let {
                    Text(it, color = Color.White, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
