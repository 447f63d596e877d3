package com.melrelia.messagingapp.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private const val INITIAL_MESSAGE_COUNT = 20

class ScrollToBottomEffect(
    private val cachedMessages: List<Message>,
    private val listState: LazyListState,
    private val hasScrolledToBottomState: MutableState<Boolean>,
    private val visibleMessageCountState: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Nothing to show yet, and the first-jump flag stays unset, so the jump happens once
        // messages arrive.
        if (cachedMessages.isEmpty()) return
        
        // If we've already jumped to the bottom once, only auto-scroll if we are near the "bottom" (index 0)
        if (!hasScrolledToBottomState.value) {
            // At most 20 messages start visible: 50 cached gives 20, 5 cached gives 5.
            visibleMessageCountState.value = INITIAL_MESSAGE_COUNT.coerceAtMost(cachedMessages.size)
            listState.scrollToItem(0, 0)
            // Later calls take the animated branch.
            hasScrolledToBottomState.value = true
        } else {
            // Auto-scroll to bottom only if the user is already within a few items of the bottom (index <= 2)
            if (listState.firstVisibleItemIndex <= 2) {
                listState.animateScrollToItem(0, 0)
            }
        }
    }
}
