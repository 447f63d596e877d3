/*
 * Keeps one RSA key pair per account in the Android Keystore and passes message encryption and
 * decryption to HybridMessageCrypto. Construction creates the key when its alias is missing,
 * trying StrongBox first and otherwise a plain hardware key, then throws unless the key sits in
 * secure hardware. Decryption uses the local private key, while encryption needs only the
 * recipient's published public key. The companion tests availability by attempting construction.
 */
package com.melrelia.messagingapp.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.util.Base64

class CryptoManager(private val accountId: String) {

    /**
     * Both are declared above the init block, so they are set before it runs.
     */
    private val alias = aliasFor(accountId)
    private val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    init {
        require(accountId.isNotBlank())
        // The lock lives in the companion, so two instances for one account cannot both find the
        // alias missing and generate twice.
        synchronized(keyLock) {
            if (!keyStore.containsAlias(alias)) {
                try {
                    generate(strongBox = true)
                } catch (e: StrongBoxUnavailableException) {
                    // The StrongBox attempt throws this exception when StrongBox is unavailable,
                    // so the retry asks for a non-StrongBox key under the same alias.
                    generate(strongBox = false)
                }
            }
            val info = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE)
                .getKeySpec(privateKey(), KeyInfo::class.java)
            // Only keys held in a TEE or StrongBox are accepted.
            val secure = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                    info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
            } else {
                @Suppress("DEPRECATION")
                info.isInsideSecureHardware
            }
            // This throws IllegalStateException, and the construction probe in
            // isHardwareBackedAvailable counts that as unavailable.
            check(secure) { UNSUPPORTED_HARDWARE_MESSAGE }
        }
    }

    private fun generate(strongBox: Boolean) {
        // The key is limited to decryption with PKCS#1 padding, which matches how decryptMessage
        // uses it.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(2048)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .setIsStrongBoxBacked(strongBox)
            .build()
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE).apply {
            initialize(spec)
            generateKeyPair()
        }
    }

    /**
     * The Android Keystore takes a null password.
     */
    private fun privateKey(): PrivateKey = keyStore.getKey(alias, null) as PrivateKey
    fun getPublicKeyBase64(): String =
        Base64.getEncoder().encodeToString(keyStore.getCertificate(alias).publicKey.encoded)
    fun encryptMessage(plainText: String, recipientPublicKeyBase64: String): String =
        HybridMessageCrypto.encrypt(plainText, recipientPublicKeyBase64)
    fun decryptMessage(encryptedPayload: String): String =
        HybridMessageCrypto.decrypt(encryptedPayload, privateKey(), accountId)
    internal fun encryptForRecipients(
        plainText: String,
        recipients: Map<String, String>,
        primaryRecipient: String,
        trace: ChatSendTrace = ChatSendTrace.NONE
    ): String = HybridMessageCrypto.encryptForRecipients(plainText, recipients, primaryRecipient, trace = trace)
    companion object {
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        fun isEncryptedPayload(content: String) = HybridMessageCrypto.looksEncrypted(content)
        const val UNSUPPORTED_HARDWARE_MESSAGE = "Hardware-backed chat encryption is unavailable on this device"
        // Probing has a side effect: when the key is missing, it is generated and stored.
        fun isHardwareBackedAvailable(accountId: String): Boolean =
            accountId.isNotBlank() && runCatching { CryptoManager(accountId) }.isSuccess
        fun unsupportedReason(accountId: String): String? =
            if (isHardwareBackedAvailable(accountId)) null else UNSUPPORTED_HARDWARE_MESSAGE
        // The alias is "chat_rsa_key_" followed by 64 lowercase hex characters, two for each of
        // the 32 digest bytes.
        internal fun aliasFor(accountId: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(accountId.toByteArray())
                .joinToString(separator = "") { "%02x".format(it) }
            return "chat_rsa_key_$digest"
        }
        private val keyLock = Any()
    }
}
