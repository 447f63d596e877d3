package com.melrelia.messagingapp.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class MessageItemContent(
    private val items: List<Message>,
    private val currentUserId: String,
    private val isGroupChat: Boolean,
    private val replyMessage: MutableState<Message?>,
    private val selectedMessageForOptions: MutableState<Message?>,
    private val fullScreenImageUrl: MutableState<String?>,
): Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * Builds one message row; argument layout and skip test match UserItemContent.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 0xe == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 0x70 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed
        if (dirty and 0x2db != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            val message = this.items[index]
            // Must pair with endReplaceableGroup before tracing ends.
            composer.startReplaceableGroup(2026874856)
            sourceInformation(composer, "C*2018@100940L39,2019@101023L64,2020@101132L35,2021@101213L62,2014@100725L576:ChatDashboardScreen.kt#pex6hr")

            // The callbacks are remembered so they survive recomposition
            composer.startReplaceableGroup(5004770)
            sourceInformation(composer, "CC(remember):ChatDashboardScreen.kt#9igjgp")
            // Remembered values are found by position, so these four groups must keep their order
            // across compositions.
            var onReplyClick = composer.rememberedValue()
            if (onReplyClick == Composer.Empty) {
                // Stored with no key, so the handler keeps the first MutableState it was built
                // with even if a different one is passed later.
                onReplyClick = ReplyMessageHandler(this.replyMessage)
                composer.updateRememberedValue(onReplyClick)
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(5004770)
            sourceInformation(composer, "CC(remember):ChatDashboardScreen.kt#9igjgp")
            var onLongPress = composer.rememberedValue()
            if (onLongPress == Composer.Empty) {
                // Same rule: the first selectedMessageForOptions state is kept for the row's
                // lifetime.
                onLongPress = SelectedMessageHandler(this.selectedMessageForOptions)
                composer.updateRememberedValue(onLongPress)
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(5004770)
            sourceInformation(composer, "CC(remember):ChatDashboardScreen.kt#9igjgp")
            var onImageClick = composer.rememberedValue()
            if (onImageClick == Composer.Empty) {
                // Same rule for fullScreenImageUrl.
                onImageClick = FullScreenImageHandler(this.fullScreenImageUrl)
                composer.updateRememberedValue(onImageClick)
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(1849434622)
            sourceInformation(composer, "CC(remember):ChatDashboardScreen.kt#9igjgp")
            var onVoiceMessageListenedChange = composer.rememberedValue()
            if (onVoiceMessageListenedChange == Composer.Empty) {
                // A single shared object, so remembering it only keeps the slot layout the same.
                onVoiceMessageListenedChange = NoOpMessageHandler
                composer.updateRememberedValue(onVoiceMessageListenedChange)
            }
            composer.endReplaceableGroup()

            ChatMessageItem(
                message,
                this.currentUserId,
                this.isGroupChat,
                onReplyClick as ReplyMessageHandler,
                onLongPress as SelectedMessageHandler,
                onImageClick as FullScreenImageHandler,
                onVoiceMessageListenedChange as NoOpMessageHandler,
                composer,
                1797120,
                0
            )
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
