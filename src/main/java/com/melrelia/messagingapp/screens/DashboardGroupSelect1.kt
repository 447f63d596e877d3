package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrelia.messagingapp.api.GroupDto
import kotlin.jvm.internal.Ref

// ─── Helper Actions ────────────────────────────────────────────────────

/** Group click */
internal class DashboardGroupSelect1(
    private val unreadCounts: SnapshotStateMap<String, Int>,
    private val group: GroupDto,
    private val selectedGroup: Ref.ObjectRef<MutableState<GroupDto?>>
) : (() -> Unit) {
    /** Group click */
    override fun invoke() {
        select()
    }

    private fun select() {
        unreadCounts[group.id] = 0
        selectedGroup.element.value = group
    }
}
