package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrelia.messagingapp.api.UserDto
import kotlin.jvm.internal.Ref

/** User row tap */
internal class DashboardUserSelectClick(
    private val unreadCounts: SnapshotStateMap<String, Int>,
    private val user: UserDto,
    private val selectedUser: Ref.ObjectRef<MutableState<UserDto?>>
) : (() -> Unit) {
    /** User row tap */
    override fun invoke() {
        select()
    }

    private fun select() {
        unreadCounts[user.id] = 0
        selectedUser.element.value = user
    }
}
