/*
 * Draws the chip for the child member at index i. The chip is selected when the member's id equals
 * activeChildId, and a tap goes through SelectChildCallback, built from onChildSelected and that
 * member.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.ui.theme.cobalt

internal class ControlsScreenChildItems4(private val items: List<ControlsMember>, private val activeChildId: String?, private val onChildSelected: (String) -> Unit) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable operator fun invoke(it: LazyItemScope, i: Int) {
                                val child = items[i]
                                // Keying remember on onChildSelected and child means the click
                                // callback is rebuilt only when one of them changes.
                                // Recompositions of the same member reuse the same callback.
                                FilterChip(
                                    selected = child.id == activeChildId,
                                    onClick = remember(onChildSelected, child) { SelectChildCallback(onChildSelected, child) },
                                    label = { MemberNameText(child, activeChildId) },
                                    modifier = Modifier.heightIn(min = 48.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = cobalt, selectedLabelColor = Color.White),
                                )
                            }
}
