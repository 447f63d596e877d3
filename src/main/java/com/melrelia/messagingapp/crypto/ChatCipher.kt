/*
 * Defines key publishing, encryption and decryption of chat text; the traced encrypt overload
 * forwards to the plain one unless overridden.
 */
package com.melrelia.messagingapp.crypto

interface ChatCipher {
    fun publicKey(): String
    /**
     * Implementations must supply this, since the traced overload calls it by default and drops
     * the trace.
     */
    fun encrypt(content: String, keys: Map<String, String>, primary: String): String
    /** Diagnostics-aware overload; defaults to non-traced encrypt. */
    fun encrypt(
        content: String,
        keys: Map<String, String>,
        primary: String,
        trace: ChatSendTrace,
    ): String = encrypt(content, keys, primary)
    fun decrypt(content: String): String
}
