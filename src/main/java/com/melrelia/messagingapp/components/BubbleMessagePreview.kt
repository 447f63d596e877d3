package com.melrelia.messagingapp.components

/**
 * alertKind defaults to NORMAL, so plain chat messages need no kind.
 */
data class BubbleMessagePreview(
    val userId: String,
    val text: String,
    val messageId: String? = null,
    val alertKind: BubbleAlertKind = BubbleAlertKind.NORMAL,
    /** Display name of the sender (optional). */
    val senderLabel: String? = null,
)
