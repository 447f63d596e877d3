/*
 * Message callback that ignores its argument, for places needing a handler but no action.
 */
package com.melrelia.messagingapp.screens

object NoOpMessageHandler : (Message) -> Unit {
    override fun invoke(it: Message) {}
}
