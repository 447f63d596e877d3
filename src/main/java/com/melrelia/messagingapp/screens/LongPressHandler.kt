/*
 * Callback that stores the long-pressed message in shared MutableState, replacing any earlier
 * selection.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState

class LongPressHandler(
    private val selectedMessageForOptionsState: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(longPressedMsg: Message) {
        selectedMessageForOptionsState.value = longPressedMsg
    }
}
