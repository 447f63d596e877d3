package com.melrelia.messagingapp.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melrelia.messagingapp.api.UserDto

import kotlin.comparisons.compareValues

// Orders users so that the one with the most recent last message comes first.
class LastMessageTimeComparator(
    private val messageMap: SnapshotStateMap<String, List<Message>>
) : Comparator<Pair<UserDto, Int>> {
    
    override fun compare(
        left: Pair<UserDto, Int>,
        right: Pair<UserDto, Int>
    ): Int {
        // A missing map entry and an empty message list both count as 0L.
        val t1 = messageMap[left.first.id]?.lastOrNull()?.timestamp ?: 0L
        val t2 = messageMap[right.first.id]?.lastOrNull()?.timestamp ?: 0L
        // Arguments are swapped for descending order, so users without messages come after any
        // positive timestamp.
        return compareValues(t2, t1)
    }
}
