package com.melrelia.messagingapp.sos

/**
 * Whether a persisted message is an SOS audio snippet, and if so whether it can
 * be trusted as one.
 *
 * This is decided by [SosAudioRecognition], never the raw UI string, so that the
 * list preview, the chat banner and a pushed notification cannot disagree about
 * the same message.
 */
enum class SosAudioDisplay {
    /** Not an SOS audio snippet - render as ordinary text, never as an alert. */
    NOT_AUDIO,
    /** Verified against an SOS event we genuinely received. */
    TRUSTED,
    /** Looks like an SOS audio snippet but is not proven to be one. */
    UNVERIFIED,
}
