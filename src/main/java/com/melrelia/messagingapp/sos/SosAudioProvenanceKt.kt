/*
 * Decides how a message's SOS audio content is shown, both inside Compose and for a stored
 * MessageEntity, and maps that decision to a preview string. Both paths skip parsing when the
 * prefix is absent and take trust from SosAudioProvenance.
 */
@file:JvmName("SosAudioProvenanceKt")

package com.melrelia.messagingapp.sos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.melrelia.messagingapp.local.MessageEntity

@Composable
fun rememberSosAudioDisplay(content: String, owner: String?, senderId: String, isGroup: Boolean, serverId: String?): SosAudioDisplay {
    val generation by SosAudioProvenance.changes.collectAsState()
    // Keying on generation recomputes the result when a confirmation is recorded or forgotten,
    // since the message's own fields stay unchanged then.
    return remember(generation, content, owner, senderId, isGroup, serverId) {
        if (!content.startsWith(SosAudioMessage.PREFIX)) {
            SosAudioDisplay.NOT_AUDIO
        } else {
            SosAudioRecognition.display(content, SosAudioProvenance.isTrusted(owner, senderId, isGroup, serverId))
        }
    }
}

/** One decision per message, shared by the list preview and the chat banner. */
fun MessageEntity.sosAudioDisplay(): SosAudioDisplay {
    if (!content.startsWith(SosAudioMessage.PREFIX)) return SosAudioDisplay.NOT_AUDIO
    // The recipient id is passed as the owning account, and a non-null groupId marks a group
    // message, which is never trusted.
    return SosAudioRecognition.display(
        content,
        SosAudioProvenance.isTrusted(recipientId, senderId, groupId != null, serverId)
    )
}

/** What any collapsed row should show for a message of this kind. */
fun sosAudioPreview(display: SosAudioDisplay): String? = when (display) {
    SosAudioDisplay.NOT_AUDIO -> null
    SosAudioDisplay.TRUSTED -> SosAudioRecognition.TRUSTED_PREVIEW
    SosAudioDisplay.UNVERIFIED -> SosAudioRecognition.UNVERIFIED_PREVIEW
}
