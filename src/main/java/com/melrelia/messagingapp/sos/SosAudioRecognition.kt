package com.melrelia.messagingapp.sos

object SosAudioRecognition {
    /** Collapsed-row preview for a message that is genuinely a verified snippet. */
    const val TRUSTED_PREVIEW = "🚨 Emergency Audio Snippet (10s)"

    /** Collapsed-row preview for a payload that looks like a snippet but is not proven to be one. */
    const val UNVERIFIED_PREVIEW = "Unverified audio message"

    /** Body text for a suspected snippet that could not be verified. */
    const val UNVERIFIED_TEXT =
        "Unverified audio message. FamSafe can't confirm this came from an SOS alert, so it isn't shown as one."

    /**
     * Map raw content to how it should be presented.
     *
     * Content that does not parse as a snippet with a status is ordinary text;
     * otherwise the trust flag decides between TRUSTED and UNVERIFIED.
     */
    fun display(content: String, trusted: Boolean): SosAudioDisplay {
        // This is repeated so direct callers also get NOT_AUDIO for plain text.
        if (!content.startsWith(SosAudioMessage.PREFIX)) return SosAudioDisplay.NOT_AUDIO
        // Only the parsed status decides NOT_AUDIO vs shown.
        val parsed = SosAudioMessage.parse(content)
        return when {
            // Content that is prefixed but unparsable, or parsed with no status, stays plain text
            // whatever the trust flag says.
            parsed?.status == null -> SosAudioDisplay.NOT_AUDIO
            // Gson can leave status null despite its type when the JSON omits it.
            trusted -> SosAudioDisplay.TRUSTED
            else -> SosAudioDisplay.UNVERIFIED
        }
    }
}
