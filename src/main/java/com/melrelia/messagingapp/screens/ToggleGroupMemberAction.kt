/*
 * Click handler that adds the friend's id to the pending member list when absent and removes it
 * when present.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrelia.messagingapp.api.UserDto

internal class ToggleGroupMemberAction(
    private val newGroupMembers: SnapshotStateList<String>,
    private val friend: UserDto
) : () -> Unit {
    override fun invoke() {
        toggleMember()
    }

    fun toggleMember() {
        // The contains check keeps each id in the list at most once.
        if (newGroupMembers.contains(friend.id)) newGroupMembers.remove(friend.id) else newGroupMembers.add(friend.id)
    }
}
