@file:JvmName("BubbleSafetyStatusKt")

package com.melrelia.messagingapp.components

/** Header text: `sender in Group` for group previews, otherwise the title. */
fun formatBubblePreviewHeader(
    title: String,
    isGroup: Boolean,
    senderName: String?,
): String {
    // Blank names, the placeholder "User", and names equal to the title fall back to the title.
    val sender = senderName?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("User", ignoreCase = true) && !it.equals(title, ignoreCase = true) }
    return if (isGroup && sender != null) "$sender in $title" else title
}
