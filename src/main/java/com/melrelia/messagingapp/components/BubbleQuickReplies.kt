/*
 * Fixed quick-reply texts offered from a message bubble, in order.
 */
package com.melrelia.messagingapp.components

object BubbleQuickReplies {
    val defaults: List<String> = listOf("On my way", "Can't talk right now", "I'm safe")
}
