/*
 * Renders one SOS audio message bubble and connects its Play/Pause button to the shared
 * SosAudioPlayback player. The content is parsed once for each content value. A playback key is
 * built from the signed-in user id and the content; with no user id there is no key, and the
 * button stays disabled. Every card watches the same global playback state, and only the card
 * whose key matches state.key shows loading, playing or failure.
 */
@file:JvmName("SosAudioCardKt")

package com.melrelia.messagingapp.sos

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.melrelia.messagingapp.utils.SessionManager

/**
 * Card for a SOS audio message bubble. Playback goes through
 * SosAudioPlayback, keyed by the local user and the message content.
 */
@Composable
fun SosAudioCard(content: String) {
    val context = LocalContext.current
    val message = remember(content) { SosAudioMessage.parse(content) }
    val localUserId = remember { SessionManager.getUserId(context) }
    val playbackKey = remember(content) {
        localUserId?.let { SosAudioPlayback.key(it, content) }
    }
    val state by SosAudioPlayback.state.collectAsState()
    // If another card is playing, isActive stays false here, so this card shows Play.
    val isActive = playbackKey != null && state.key == playbackKey
    val isPlaying = isActive && state.phase == SosAudioPlayback.Phase.PLAYING
    val isLoading = isActive && state.phase == SosAudioPlayback.Phase.LOADING
    val failed = isActive && state.phase == SosAudioPlayback.Phase.FAILED

    // The effect is keyed on playbackKey, so dispose also runs when the content changes, and it
    // stops the old key captured when the effect started.
    DisposableEffect(playbackKey) {
        onDispose {
            // Stop this clip when its bubble leaves the composition.
            playbackKey?.let { SosAudioPlayback.stop(it) }
        }
    }

    Column {
        Text(message?.alert ?: "Emergency SOS")
        Text("Emergency Audio Snippet (10s)")
        when {
            // A null parse result also lands here and is shown as "invalid message".
            message?.status != "ready" -> {
                Text("Audio unavailable (${message?.status ?: "invalid message"})")
            }

            else -> {
                Button(
                    onClick = {
                        if (localUserId != null && playbackKey != null) {
                            SosAudioPlayback.toggle(context, localUserId, playbackKey, content)
                        }
                    },
                    enabled = !isLoading && playbackKey != null,
                ) {
                    Text(
                        when {
                            isLoading -> "Loading…"
                            isPlaying -> "Pause"
                            else -> "Play"
                        },
                    )
                }
            }
        }
        if (failed) {
            Text("Could not play this audio")
        }
    }
}
