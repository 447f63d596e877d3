package com.melrelia.messagingapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.melrelia.messagingapp.calls.CallState
import com.melrelia.messagingapp.components.SafetyCallContent
import com.melrelia.messagingapp.utils.ContactCache

/**
 * Incoming-call ring screen, rendered through [SafetyCallContent]. While the call
 * is opening, answering is disabled and the status text says so.
 */
@Composable
fun IncomingCallContent(
    call: CallState,
    isOpening: Boolean,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
) {
    val context = LocalContext.current
    // The peer's profile picture, looked up in the owner's cached contacts.
    val photoUrl = remember(call.ownerId, call.peerId) {
        ContactCache.load(context, call.ownerId)
            .firstOrNull { it.id.equals(call.peerId, ignoreCase = true) }
            ?.profile_picture_url
    }
    SafetyCallContent(
        name = call.peerName,
        hasVideo = call.video,
        status = if (isOpening) "Opening call…" else "Incoming ${if (call.video) "video" else "voice"} call",
        null,
        isRinging = true,
        false, false, false, false, false,
        onAnswer = { if (!isOpening) onAnswer() },
        onEnd = onDecline,
        onMute = {}, onSpeaker = {}, onCamera = {}, onFlip = {}, onExit = {},
        acceptEnabled = !isOpening,
        photoUrl = photoUrl,
    )
}
