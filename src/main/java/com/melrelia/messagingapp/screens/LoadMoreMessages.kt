package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun loadMoreMessages(
    displayedMessages: List<Message>,
    cachedMessages: List<Message>,
    lastVisibleIndex: State<Int>,
    visibleCount: MutableState<Int>
) {
    // Reveal 20 more cached messages once the list is scrolled near its end
    if (
        lastVisibleIndex.value >= displayedMessages.size - 5 &&
        visibleCount.value < cachedMessages.size
    ) {
        // Capped at the cache size: with 40 shown and 50 cached, this yields 50, not 60.
        visibleCount.value = (visibleCount.value + 20).coerceAtMost(cachedMessages.size)
    }
}
