/*
 * Encrypts chat images and voice clips on the device with AES-GCM, uploads only the ciphertext,
 * and builds a tagged link whose fragment carries the decryption parameters. It also turns such
 * links, server paths or local paths back into a readable local file, downloading, decrypting and
 * caching as needed. The upload result string is the input that resolve expects. Both share one
 * HTTP client and one size limit.
 */
package com.melrelia.messagingapp.crypto

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object EncryptedChatAttachment {
    /**
     * The 40-second call timeout bounds the whole call, including reading the response body.
     */
    private val client = AuthHttp.newBuilder()
        .callTimeout(Duration.ofSeconds(40))
        .build()
    /**
     * 20 MiB, or 20,971,520 bytes, of plaintext. Downloaded ciphertext may be 16 bytes larger
     * because of the GCM tag.
     */
    private const val LIMIT = 20 * 1024 * 1024

    /**
     * Reads in 8 KiB chunks and does not close the stream, so the caller keeps ownership of it.
     */
    fun readLimited(stream: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // Checked before writing, so the buffer never grows past LIMIT. Input of exactly 20
            // MiB still passes.
            require(output.size() + read <= LIMIT) { "Attachment exceeds 20 MB" }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    suspend fun upload(context: Context, plain: ByteArray, mime: String, kind: String, token: String) =
        withContext(Dispatchers.IO) {
            // Rejects empty data as well as oversized data.
            require(plain.isNotEmpty() && plain.size <= LIMIT) { "Attachments must be smaller than 20 MB" }
            require(kind in setOf("IMAGE", "VOICE"))
            // A fresh random 256-bit key and 96-bit IV are made for each attachment. The key
            // leaves the device only inside the returned link.
            val key = ByteArray(32)
            SecureRandom().nextBytes(key)
            val iv = ByteArray(12)
            SecureRandom().nextBytes(iv)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                // The output is the plaintext length plus a 16-byte authentication tag.
                val encrypted = cipher.doFinal(plain)
                val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "encrypted.bin", encrypted.toRequestBody("application/octet-stream".toMediaType()))
                    .build()
                val request = Request.Builder()
                    .url(AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/api/chats/attachments")
                    .header("Authorization", "Bearer ${token.removePrefix("Bearer ")}")
                    .post(form)
                    .build()
                client.newCall(request).execute().use { response ->
                    check(response.isSuccessful) { "Encrypted upload rejected: ${response.code}" }
                    // A missing body throws, and a response without "url" throws a JSONException.
                    val url = JSONObject(requireNotNull(response.body).string()).getString("url")
                    // The decryption parameters travel in the URL fragment, never sent to the server
                    val fragment = JSONObject().put("", 1).put("key", b64(key)).put("", b64(iv)).put("mime", mime)
                    "[$kind]${AppConfig.BASE_URL.trimEnd(*charArrayOf())}$url#famsafe-file=${Uri.encode(b64(fragment.toString().toByteArray(Charsets.UTF_8)))}"
                }
            } finally { key.fill(0) }
        }

    /**
     * Returns null only when no session exists. Invalid links throw instead.
     */
    suspend fun resolve(context: Context, source: String): String? = withContext(Dispatchers.IO) {
        if (source.startsWith("file://")) return@withContext Uri.parse(source).path
        // Paths already inside app storage are returned without any I/O.
        if (source.startsWith(context.cacheDir.absolutePath + "/") || source.startsWith(context.filesDir.absolutePath + "/")) return@withContext source
        val uri = Uri.parse(if (source.startsWith("/uploads/")) AppConfig.BASE_URL.trimEnd(*charArrayOf()) + source else source)
        require(uri.scheme in setOf("http", "https"))
        val endpoint = Uri.parse(AppConfig.BASE_URL)
        val sameServer = uri.scheme == endpoint.scheme && uri.host == endpoint.host && uri.port == endpoint.port
        val fragment = uri.fragment?.takeIf { it.startsWith("famsafe-file=") }?.removePrefix("famsafe-file=")
        // A link that carries a key must point at this server's attachments path.
        require(fragment == null || (sameServer && uri.path.orEmpty().startsWith("/api/chats/attachments/")))
        val session = SessionManager.getSession(context) ?: return@withContext null
        val directory = File(context.cacheDir, "chat_media_${session.userId}").apply { mkdirs() }
        val filename = MessageDigest.getInstance("SHA-256").digest(source.toByteArray()).joinToString("") { "".format(it) }
        val target = File(directory, filename)
        // A non-empty cached file is reused without a network call.
        if (target.isFile && target.length() > 0) return@withContext target.absolutePath
        val plainUri = uri.buildUpon().fragment(null).build()
        val requestBuilder = Request.Builder().url(plainUri.toString())
        // The session token is attached only to same-server links without a key.
        if (sameServer && fragment == null) requestBuilder.header("Authorization", "Bearer ${session.token.removePrefix("Bearer ")}")
        var bytes = client.newCall(requestBuilder.build()).execute().use { response ->
            check(response.isSuccessful) { "Attachment unavailable" }
            requireNotNull(response.body).byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    require(output.size() + read <= LIMIT + 16)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        }
        // A size of LIMIT+16 leaves room for the GCM tag.
        require(bytes.size <= LIMIT + 16)
        if (fragment != null) {
            val decoded = JSONObject(String(bytes(Uri.decode(fragment)), Charsets.UTF_8))
            require(decoded.getInt("") == 1)
            val key = bytes(decoded.getString("key"))
            val iv = bytes(decoded.getString(""))
            require(key.size == 32 && iv.size == 12)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                // A tampered or truncated ciphertext makes doFinal throw instead of returning
                // data.
                bytes = cipher.doFinal(bytes)
            } finally { key.fill(0) }
        }
        // Stops the download from being stored if the signed-in account changed while it was
        // running.
        check(SessionManager.getSession(context) == session) { "Account changed" }
        // Writing to a temp file and then renaming means the target never holds partial data.
        // After a successful rename, the delete in finally does nothing.
        val temp = File.createTempFile("attachment-", ".part", directory)
        try {
            temp.writeBytes(bytes)
            check(temp.renameTo(target))
        } finally { temp.delete() }
        target.absolutePath
    }

    private fun b64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun bytes(value: String): ByteArray =
        Base64.decode(value, Base64.DEFAULT)
}
