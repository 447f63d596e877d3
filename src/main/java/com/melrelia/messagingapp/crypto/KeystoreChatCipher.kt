/*
 * Adapts ChatCipher onto a per-user CryptoManager, forwarding each call directly to it.
 */
package com.melrelia.messagingapp.crypto

internal class KeystoreChatCipher(userId: String) : ChatCipher {
    /**
     * Built only on first use, not at construction.
     */
    private val manager by lazy { CryptoManager(userId) }
    override fun publicKey(): String = manager.getPublicKeyBase64()
    override fun encrypt(content: String, keys: Map<String, String>, primary: String) =
        manager.encryptForRecipients(content, keys, primary)
    override fun decrypt(content: String) = manager.decryptMessage(content)
    override fun encrypt(content: String, keys: Map<String, String>, primary: String, trace: ChatSendTrace) =
        manager.encryptForRecipients(content, keys, primary, trace)
}
