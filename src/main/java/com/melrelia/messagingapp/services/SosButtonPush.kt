/*
 * Recognises an SOS audio push that is still recording and carries no message id.
 */
@file:JvmName("SosAlertKt")

package com.melrelia.messagingapp.services

fun isSosButtonPush(data: Map<String, String>): Boolean {
    return data["type"] == "sos_audio" && data["audio_status"] == "recording" &&
        data["message_id"].isNullOrBlank()
}
