/*
 * Adds one selectable chip row per LocationDto to a lazy list. A row counts as selected when its
 * userId matches the selected entry's, and selection switches the chip's colours and font weight.
 * The label combines the member's telemetry emoji (a pin when details has no entry) with the
 * username, plus a battery percentage when it is valid. Tapping a row calls onSelect with that
 * row's item.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.api.LocationDto
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian

internal fun LazyListScope.radarMemberSheetItems(
    items: List<LocationDto>,
    selected: LocationDto?,
    onSelect: (LocationDto) -> Unit,
    details: Map<String, RadarMemberTelemetry>,
) {
    items(items) { item ->
        val isSelected = selected?.userId == item.userId
        // Remembered per onSelect and item, so the same click lambda is kept across recompositions
        // instead of being recreated each time.
        val rowClick = remember(onSelect, item) { { onSelect(item) } }
        // The 44dp minimum height keeps the tap target usable. Clipping before selectable keeps
        // the touch feedback inside the rounded shape.
        val rowModifier = Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .selectable(
                selected = isSelected,
                role = Role.Tab,
                onClick = rowClick,
            )
        val detail = details[item.userId]
        val emoji = detail?.emoji ?: "📍"
        // Battery level is only shown when it is a valid percentage
        val label = buildString {
            append("$emoji ${item.username}")
            // For example, 57 appends " (57%)", while null, -1 or 101 append nothing.
            item.batteryLevel?.takeIf { (0..100).contains(it) }?.let { append(" ($it%)") }
        }
        val chipBackground = if (isSelected) cobalt else alabaster
        val chipColor = if (isSelected) Color.White else obsidian
        val chipWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        Box(modifier = rowModifier, contentAlignment = Alignment.Center) {
            Text(
                text = label,
                modifier = Modifier
                    .background(chipBackground, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = chipColor,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = chipWeight,
            )
        }
    }
}
