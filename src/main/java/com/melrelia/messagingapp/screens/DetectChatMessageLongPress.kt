/*
 * Watches a chat message's pointer input for long presses, buzzing the device and then passing
 * that message to a callback.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectChatMessageLongPress(
    haptic: HapticFeedback,
    onLongPress: (Message) -> Unit,
    msg: Message
) {
    // Only the long-press handler is given, so taps and double taps on the message trigger nothing
    // here.
    detectTapGestures(onLongPress = { _ ->
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onLongPress(msg)
    })
}
