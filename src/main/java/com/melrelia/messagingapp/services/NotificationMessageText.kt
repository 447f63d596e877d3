/*
 * Builds the title and body for a push notification from the notification fields and the data
 * payload. An encrypted body is decrypted when a decryptor is given.
 */
package com.melrelia.messagingapp.services

import com.melrelia.messagingapp.crypto.CryptoManager

internal fun resolveNotificationText(
    notificationTitle: String?,
    notificationBody: String?,
    data: Map<String, String>,
    foreground: Boolean,
    decrypt: ((String) -> String?)? = null,
): NotificationMessageText {
    var title = notificationTitle
    var body = notificationBody

    // In the foreground, data["title"] overrides the notification title; otherwise it only fills a
    // missing one.
    if (foreground) {
        data["title"]?.let { title = it }
    } else {
        title = title ?: data["title"]
    }

    // data["content"] always wins; without it, data["body"] follows the same rule as the title.
    data["content"]?.let { body = it } ?: if (foreground) {
        data["body"]?.let { body = it }
    } else {
        body = body ?: data["body"]
    }

    // A missing, failing or throwing decryptor yields "Encrypted message" instead of the
    // ciphertext.
    body = body?.let { text ->
        if (CryptoManager.isEncryptedPayload(text)) {
            (try { decrypt?.invoke(text) } catch (e: Exception) { null }) ?: "Encrypted message"
        } else {
            text
        }
    }

    return NotificationMessageText(
        title = title ?: "New message",
        body = body ?: "You have a new message",
    )
}

internal data class NotificationMessageText(
    val title: String,
    val body: String,
)
