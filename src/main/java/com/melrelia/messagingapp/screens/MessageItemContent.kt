package com.melrelia.messagingapp.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Renders one message row of a conversation in a lazy list; one instance serves every index.
 */
class MessageItemContent(
    private val items: List<Message>,
    private val currentUserId: String,
    private val isGroupChat: Boolean,
    private val replyMessage: MutableState<Message?>,
    private val selectedMessageForOptions: MutableState<Message?>,
    private val fullScreenImageUrl: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // Stored with no key, so each handler keeps the first MutableState it was built with.
        val onReplyClick = remember { ReplyMessageHandler(replyMessage) }
        val onLongPress = remember { LongPressHandler(selectedMessageForOptions) }
        val onImageClick = remember { FullScreenImageHandler(fullScreenImageUrl) }
        ChatMessageItem(
            message,
            currentUserId,
            isGroupChat,
            onReplyClick,
            onLongPress,
            onImageClick,
            NoOpMessageHandler,
        )
    }
}
