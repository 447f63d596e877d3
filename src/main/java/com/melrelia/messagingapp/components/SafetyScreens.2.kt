/*
 * Draws the shared header pieces for the safety screens: a brand row made of a dark rounded badge
 * with a lime shield icon, the fixed app title and a status pill, plus a three-line heading block.
 * SafetyBrand builds its pill through StatusPill, and its sos flag decides whether that pill uses
 * the crimson-on-red-faint pair or the cobalt-on-blue-faint pair. The composables keep no state
 * and only render the strings they are given.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.BlueFaint
import com.melrelia.messagingapp.ui.theme.Cobalt
import com.melrelia.messagingapp.ui.theme.Lime
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.RedFaint
import com.melrelia.messagingapp.ui.theme.Slate
import java.util.Locale

/**
 * Private, so only this file's SOS pill text uses it; the other colors come from the theme.
 */
private val SosCrimson = Color(0xFFC92745)

@Composable
fun SafetyBrand(status: String, sos: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The 34 dp badge leaves a 4.5 dp margin on each side of the 25 dp icon.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(Obsidian, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description leaves the shield out of what screen readers announce.
            Icon(Icons.Outlined.Shield, null, Modifier.size(25.dp), tint = Lime)
        }
        // A weight of 1f gives the title all width the badge and pill leave, which pushes the pill
        // to the row's end.
        Text("FamSafe", modifier = Modifier.weight(1f), color = Obsidian, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
        // The text and background colors switch on the same flag, so the pill never mixes one
        // scheme's text with the other's background.
        StatusPill(status, color = if (sos) SosCrimson else Cobalt, containerColor = if (sos) RedFaint else BlueFaint)
    }
}

@Composable
fun StatusPill(text: String, color: Color = Cobalt, containerColor: Color = BlueFaint) {
    // RoundedCornerShape(50) means 50 percent of the shorter side, so each end is a full half
    // circle.
    Surface(shape = RoundedCornerShape(50), color = containerColor) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            color = color,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
internal fun SafetyHeading(label: String, title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = label.uppercase(Locale.ROOT),
            color = Slate,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(title, color = Obsidian, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
        Text(subtitle, color = Slate, style = MaterialTheme.typography.bodyMedium)
    }
}
