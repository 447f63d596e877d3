/*
 * Draws one section filter chip in a lazy list. Clicking a chip writes its string into the shared
 * section state, so only the chip equal to the current section shows as selected.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Filter chip for one section; selecting it makes that section the current one. */
@Composable
internal fun LazyItemScope.SectionFilterChipItem(
    items: List<String>,
    section: MutableState<String>,
    index: Int,
) {
    // index must lie within items' bounds, or the list access throws.
    val s = items[index]
    FilterChip(
        selected = section.value == s,
        onClick = { section.value = s },
        label = { SectionTitleText(s, section) },
        modifier = Modifier.heightIn(min = 48.dp),
    )
}
