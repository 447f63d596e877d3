/*
 * Callback that stores the given message in shared MutableState as the reply target, replacing any
 * earlier one.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState

class ReplyMessageHandler(
    private val replyMessageState: MutableState<Message?>
) : (Message) -> Unit {
    override fun invoke(replyMsg: Message) {
        replyMessageState.value = replyMsg
    }
}
