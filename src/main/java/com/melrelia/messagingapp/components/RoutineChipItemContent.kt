/*
 * Renders one routine from a list as a filter chip for a lazy list row, highlighting it when its
 * id matches the selected routine and passing taps to the callback.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.routines.RoutineDto
import com.melrelia.messagingapp.ui.theme.cobalt

/**
 * Lazy list item content that renders the routine at the given index as a filter chip,
 * marked as selected when its id matches [selected].
 */
internal class RoutineChipItemContent(
    private val items: List<RoutineDto>,
    private val selected: RoutineDto?,
    private val onSelect: (RoutineDto) -> Unit,
) {
    /**
     * Called once per row with that row's index, which must lie within the bounds of the items
     * list, since the lookup below throws otherwise.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val dto = items[index]
        // Chips are matched by id rather than by instance, so a null selection highlights nothing.
        // The click lambda is remembered per callback and routine, so recomposition reuses it
        // until either of them changes.
        FilterChip(
            selected = dto.id == selected?.id,
            onClick = remember(onSelect, dto) { { onSelect(dto) } },
            label = { RoutineChipLabel(dto) },
            modifier = Modifier.heightIn(min = 48.dp),
            colors =
                FilterChipDefaults.filterChipColors(
                    selectedContainerColor = cobalt,
                    selectedLabelColor = Color.White,
                ),
        )
    }
}
