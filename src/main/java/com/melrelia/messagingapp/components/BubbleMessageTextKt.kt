/*
 * Turns raw message content into a short preview, trying call-log parsing first, then safety-event
 * parsing, then prefix markers.
 */
@file:JvmName("BubbleMessageTextKt")

package com.melrelia.messagingapp.components

import com.melrelia.messagingapp.calls.CallLog
import com.melrelia.messagingapp.local.MessageEntity
import com.melrelia.messagingapp.sos.SosAudioDisplay
import com.melrelia.messagingapp.sos.SosAudioRecognition
import com.melrelia.messagingapp.sos.sosAudioDisplay
import com.melrelia.messagingapp.sos.sosAudioPreview

/**
 * The prefix checks run only when both parsers return null; content matching no prefix is returned
 * unchanged.
 */
fun bubbleMessageText(content: String, sosAudio: SosAudioDisplay? = null): String =
    CallLog.parse(content)?.text()
        ?: SafetyEventMessage.parse(content)?.text()
        ?: when {
            content.startsWith("[IMAGE]") -> "📷 Photo"
            content.startsWith("[SOS_AUDIO]") -> {
                // A display passed in by the caller wins; if no preview comes from it, the raw
                // content is shown.
                val display = sosAudio ?: SosAudioRecognition.display(content, false)
                sosAudioPreview(display) ?: content
            }
            content.startsWith("[VOICE]") -> "🎤 Voice note"
            else -> content
        }

fun MessageEntity.previewText(): String = bubbleMessageText(content, sosAudioDisplay())
