/*
 * Hybrid RSA and AES-GCM encryption for chat messages, carried as a JSON envelope. Encryption
 * makes one random AES-256 key, encrypts the text once, then wraps that key with each recipient's
 * RSA public key, so all recipients share one ciphertext. Public keys go through parsePublicKey,
 * which also accepts bare PKCS#1 keys. Decryption picks the wrapped key for an account, unwraps it
 * with the private key and opens the ciphertext.
 */
package com.melrelia.messagingapp.crypto

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object HybridMessageCrypto {
    private data class Envelope(
        val cipherText: String,
        val encryptedAesKey: String,
        val iv: String,
        val encryptedAesKeys: Map<String, String>? = null,
        val version: Int? = null,
    )

    private val gson = Gson()
    private val encoder = Base64.getEncoder()
    private val decoder = Base64.getDecoder()

    fun parsePublicKey(encoded: String): PublicKey {
        val clean = encoded.filterNot(Char::isWhitespace)
        val bytes = decoder.decode(clean)
        val factory = KeyFactory.getInstance("RSA")
        /**
         * If the bytes are not X.509, they are retried as PKCS#1; the leading 0 in the BIT STRING
         * is its unused-bits count.
         */
        val key = try {
            factory.generatePublic(X509EncodedKeySpec(bytes))
        } catch (_: InvalidKeySpecException) {
            // Bare PKCS#1 key: wrap it in a SubjectPublicKeyInfo structure
            factory.generatePublic(X509EncodedKeySpec(derElement(0x30, derElement(0x30, obj) + derElement(0x03, byteArrayOf(0) + bytes))))
        }
        /**
         * Any non-RSA key or modulus under 2048 bits fails with IllegalArgumentException.
         */
        require(key is RSAPublicKey && key.modulus.bitLength() >= 2048) { "RSA-2048 or stronger public key required" }
        return key
    }
    
    private fun derElement(tag: Int, value: ByteArray): ByteArray {
        // Short lengths take one byte; longer ones use long form, e.g. 300 becomes 0x82 0x01 0x2C,
        // meaning two big-endian length bytes follow.
        val length = if (value.size < 128) byteArrayOf(value.size.toByte()) else {
            val parts = generateSequence(value.size) { it.ushr(8).takeIf { size -> size > 0 } }
                .map { it.toByte() }.toList().reversed().toByteArray()
            byteArrayOf((0x80 or parts.size).toByte()) + parts
        }
        return byteArrayOf(tag.toByte()) + length + value
    }

    // rsaEncryption OID followed by a NULL parameter
    private val obj = byteArrayOf(
        0x06, 0x09, 0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(),
        0x0d, 0x01, 0x01, 0x01, 0x05, 0x00,
    )

    fun encrypt(plainText: String, recipient: String): String =
        encryptForRecipients(plainText, mapOf("recipient" to recipient), "recipient", false)

    fun encryptForRecipients(
        plainText: String,
        recipients: Map<String, String>,
        primaryRecipient: String,
        includeMap: Boolean = true,
        trace: ChatSendTrace = ChatSendTrace.NONE,
    ): String {
        // The primary recipient must be present, since its wrapped key is read with getValue
        // below.
        require(recipients.isNotEmpty() && recipients.containsKey(primaryRecipient))
        trace.event("aes.keygen.start", "bits=256")
        val secret = KeyGenerator.getInstance("AES")
            .apply { init(256) }
            .generateKey()
        val secretBytes = secret.encoded
        try {
            val iv = ByteArray(12)
            SecureRandom().nextBytes(iv)
            val data = Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(128, iv))
                doFinal(plainText.toByteArray(Charsets.UTF_8))
            }
            trace.event("aes.encrypt.ok", "ivBytes=12 tagBits=128")
            // Any malformed or weak recipient key aborts the whole send. The result maps
            // participant to Base64 RSA-wrapped key.
            val wrapped = recipients.entries.mapIndexed { index, (participant, key) ->
                trace.event("rsa.key_parse.start", "participantIndex=$index")
                val parsed = parsePublicKey(key) as RSAPublicKey
                trace.event("rsa.key_parse.ok", "participantIndex=$index bits=${parsed.modulus.bitLength()}")
                val encryptedKey = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
                    init(Cipher.ENCRYPT_MODE, parsed)
                    encoder.encodeToString(doFinal(secretBytes))
                }
                trace.event("rsa.wrap.ok", "participantIndex=$index wrappedBytes=${decoder.decode(encryptedKey).size}")
                participant to encryptedKey
            }.toMap()
            // The primary's wrapped key is always written; the full map and version 1 are added
            // only when includeMap is set, which encrypt leaves off.
            return gson.toJson(
                Envelope(
                    encoder.encodeToString(data),
                    wrapped.getValue(primaryRecipient),
                    encoder.encodeToString(iv),
                    if (includeMap) wrapped else null,
                    if (includeMap) 1 else null,
                ),
            )
        } finally {
            // Zeroes this copy of the raw key even when wrapping or encryption throws.
            secretBytes.fill(0)
        }
    }

    /**
     * Every failure, from bad JSON to a wrong key or tampered tag, surfaces only as
     * MessageDecryptionException.
     */
    fun decrypt(payload: String, privateKey: PrivateKey, accountId: String): String = try {
        val root = JsonParser().parse(payload).asJsonObject
        // Version is optional, but if present it must be 1.
        if (root.has("version")) require(root["version"].asInt == 1)
        // With a key map, a missing accountId yields null and throws, and is reported as a
        // decryption failure.
        val encryptedKey = if (root.has("encryptedAesKeys")) {
            root["encryptedAesKeys"].asJsonObject[accountId].asString
        } else {
            root["encryptedAesKey"].asString
        }
        val iv = decoder.decode(root["iv"].asString)
        require(iv.size == 12)
        val data = decoder.decode(root["cipherText"].asString)
        // GCM appends a 128-bit tag, so anything shorter cannot be valid.
        require(data.size >= 16)
        val keyBytes = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
            init(Cipher.DECRYPT_MODE, privateKey)
            doFinal(decoder.decode(encryptedKey))
        }
        try {
            // Only 32-byte AES-256 keys are accepted.
            require(keyBytes.size == 32)
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
                doFinal(data).toString(Charsets.UTF_8)
            }
        } finally {
            keyBytes.fill(0)
        }
    } catch (_: Exception) {
        throw MessageDecryptionException()
    }

    /**
     * Heuristic check: content starting with "{" that names either wrapped-key field, or both
     * cipherText and iv.
     */
    fun looksEncrypted(content: String): Boolean {
        val trimmed = content.trimStart()
        return trimmed.startsWith("{") &&
            (trimmed.contains("\"encryptedAesKey\"") || trimmed.contains("\"encryptedAesKeys\"") ||
                trimmed.contains("\"cipherText\"") && trimmed.contains("\"iv\""))
    }
}
