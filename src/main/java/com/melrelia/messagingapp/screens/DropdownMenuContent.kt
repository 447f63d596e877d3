/*
 * Builds the two entries of a group member's dropdown menu. Each entry's click first clears the
 * shared menu state to close the menu, then acts on the member captured when this object was
 * built.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.melrelia.messagingapp.api.GroupMemberDto
import com.melrelia.messagingapp.viewmodels.GroupDetailsViewModel

internal class DropdownMenuContent(
    private val menuMemberDelegate: MutableState<String?>,
    private val model: GroupDetailsViewModel,
    private val member: GroupMemberDto,
    private val memberToRemoveDelegate: MutableState<GroupMemberDto?>
) {
    @Composable
    fun ColumnScope.Content() {
        // Promotion goes straight to the view model by member id, with no confirmation step in
        // between.
        DropdownMenuItem(
            text = { Text("Make Admin") },
            onClick = {
                menuMemberDelegate.value = null
                model.makeAdmin(member.id)
            }
        )
        // Removal is not carried out here; the click only stores the member in the shared removal
        // state for other code to act on.
        DropdownMenuItem(
            text = { Text("Remove from Group", color = Color.Red) },
            onClick = {
                menuMemberDelegate.value = null
                memberToRemoveDelegate.value = member
            }
        )
    }
}
