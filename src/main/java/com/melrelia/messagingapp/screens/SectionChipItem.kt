/*
 * Draws one lazy-list entry as a filter chip that shows and sets a shared section selection. The
 * class is itself the composable item lambda for a (LazyItemScope, Int) slot. Each call reads
 * items at index, which must be in range, and marks the chip selected when it equals section's
 * value. Tapping writes the item into section, so every chip reading it recomposes.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.ui.theme.cobalt

private class SectionChipItem(
    val items: List<String>,
    val section: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isSelected = section.value == item
        FilterChip(
            selected = isSelected,
            onClick = remember(section, item) {
                { section.value = item }
            },
            label = {
                Text(item)
            },
            modifier = Modifier
                .heightIn(min = 48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = cobalt,
                selectedLabelColor = Color.White
            )
        )
    }
}
