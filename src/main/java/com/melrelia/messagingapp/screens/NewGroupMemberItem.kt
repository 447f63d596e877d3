/*
 * Draws one user row of a lazy list for choosing new group members. The item at the given index is
 * cast to UserDto, and the whole row is clickable, running a ToggleGroupMemberAction built from
 * the shared newGroupMembers list and that user. The checkbox only mirrors whether the user's id
 * is in that list, so a change to the list recomposes the row with the new tick state.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian

class NewGroupMemberItem(
    private val items: List<Any?>,
    private val newGroupMembers: SnapshotStateList<String>
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a UserDto.
        val user = items[index] as UserDto
        // Keyed on user, so the same action is kept across recompositions and rebuilt only for a
        // different user.
        val onClick = remember(user) { ToggleGroupMemberAction(newGroupMembers, user) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With onCheckedChange null, the checkbox takes no taps of its own, and clicks reach
            // the row's handler instead.
            Checkbox(
                checked = newGroupMembers.contains(user.id),
                onCheckedChange = null,
                colors = CheckboxDefaults.colors(
                    checkedColor = cobalt,
                    checkmarkColor = Color.White
                )
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = user.username,
                color = obsidian,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
