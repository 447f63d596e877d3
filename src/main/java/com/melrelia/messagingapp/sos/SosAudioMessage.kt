/*
 * Wraps an SOS audio payload as the prefix followed by Gson JSON. parse reverses this and returns
 * null when the prefix is missing or the JSON fails to parse. audioBytes releases the Base64
 * snippet only for a ready 10-second message.
 */
package com.melrelia.messagingapp.sos

import com.google.gson.Gson
import java.util.Base64

data class SosAudioMessage(
    val alert: String,
    val status: String,
    val audioBase64: String? = null,
    val durationSeconds: Int = 10
) {
    fun encode(): String = PREFIX + Gson().toJson(this)

    // Decodes the snippet; only a ready 10s snippet of bounded size is accepted.
    fun audioBytes(): ByteArray {
        check(status == "ready" && durationSeconds == 10)
        val bytes = Base64.getDecoder().decode(requireNotNull(audioBase64))
        // Empty output or more than 262,144 bytes (256 × 1024) throws IllegalArgumentException, as
        // do a null payload and invalid Base64 on the line above.
        require(bytes.isNotEmpty() && bytes.size <= MAX_AUDIO_BYTES)
        return bytes
    }

    companion object {
        const val PREFIX = "[SOS_AUDIO]"
        const val MAX_AUDIO_BYTES = 256 * 1024

        fun parse(content: String): SosAudioMessage? = try {
            if (!content.startsWith(PREFIX)) {
                null
            } else {
                Gson().fromJson(
                    content.removePrefix(PREFIX),
                    SosAudioMessage::class.java
                )
            }
        } catch (_: Exception) {
            null
        }
    }
}
