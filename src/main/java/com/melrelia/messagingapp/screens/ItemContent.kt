/*
 * Renders one row of a lazy list as a rounded surface with a faint border, holding the member view
 * for that row. The items list is read by the lazy list's index, so each index must be in range
 * and each element at it must be a UserDto.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.ui.theme.alabaster
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.viewmodels.GroupDetailsState
import com.melrelia.messagingapp.viewmodels.GroupDetailsViewModel

internal class ItemContent(
    private val items: List<Any>,
    private val model: GroupDetailsViewModel,
    private val stateDelegate: State<GroupDetailsState>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The cast throws ClassCastException if the element at this index is anything other than a
        // UserDto.
        val dto = items[index] as UserDto
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = alabaster,
            border = BorderStroke(1.dp, obsidian.copy(alpha = 0.07f))
        ) {
            GroupDetailsMemberContent(dto, model, stateDelegate)
        }
    }
}
