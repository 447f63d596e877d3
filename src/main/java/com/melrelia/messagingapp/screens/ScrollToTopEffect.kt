package com.melrelia.messagingapp.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

class ScrollToTopEffect(
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Far from the first item, jump there directly; otherwise animate
        if (listState.firstVisibleItemIndex > 20) {
            listState.scrollToItem(0, 0)
        } else {
            listState.animateScrollToItem(0, 0)
        }
    }
}
