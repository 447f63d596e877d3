/*
 * Keeps one encrypted recovery record per owner and device and decides whether an offline PIN
 * unlock or a server-issued grant currently holds a time-limited grant window. Every public call
 * runs under the object's lock. Each one reads the record through state(), which decrypts the file
 * once and caches it, then edits a JSON copy and persists it through save(), which re-encrypts
 * with a fresh IV and atomically replaces the file. install must run first to bind owner, device
 * and channel secret, and a Verifier given to it enables unlock. polled and revoked later prune
 * audit events and strip PIN or secret fields.
 */
package com.melrelia.messagingapp.recovery

import android.content.Context
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.melrelia.messagingapp.session.DeviceIdentity
import com.melrelia.messagingapp.utils.AppBlockManager
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline guardian recovery with an 8-12 digit PIN.
 *
 * The PIN hash is derived with PBKDF2-HMAC-SHA256 (210k iterations, random
 * salt). Five failed attempts start a fifteen minute cooldown measured on the
 * elapsed clock and tied to the current boot.
 *
 * State (owner, device, channel secret, PIN verifier, pending audit events and
 * the current grant) is stored in a single file encrypted with a non-exportable
 * AndroidKeyStore AES-GCM key.
 */
object GuardianRecovery {
    private const val ALIAS = "famsafe_guardian_recovery_v1"
    private const val ITERATIONS = 210_000
    /**
     * Fifteen minutes in milliseconds: 15 × 60,000 = 900,000, added to elapsed() to form the
     * cooldown deadline.
     */
    private const val COOLDOWN = 15 * 60_000L

    // Boot identifier: the system boot count when available, otherwise a hash of the
    // kernel boot id, otherwise a random value fixed for this process.
    private val processBoot = SecureRandom().nextInt()
    /**
     * When set and returning a key, this replaces the keystore key in key(). The elapsed, wall and
     * boot hooks likewise swap out the clocks and boot identity for same-module code.
     */
    internal var keyProvider: (() -> SecretKey?)? = null
    internal var elapsed: () -> Long = { SystemClock.elapsedRealtime() }
    internal var wall: () -> Long = { System.currentTimeMillis() }
    /**
     * A negative boot count is treated as unavailable and falls through to the kernel boot id.
     */
    internal var boot: (Context) -> Int = { AppBlockManager.bootCount(it).takeIf { value -> value >= 0 } ?: runCatching { File("/proc/sys/kernel/random/boot_id").readText().trim().hashCode() }.getOrDefault(processBoot) }

    // Decrypted state cached per no-backup directory. Reads reuse it while the
    // directory matches; writes go through to disk and then replace it.
    private var cached: JSONObject? = null
    private var cachedDir: String? = null
    private fun file(c: Context) = AtomicFile(File(c.noBackupFilesDir, "guardian_recovery.v1"))
    /**
     * Looks up the AES key under ALIAS and generates a 256-bit GCM key with no padding only when
     * the entry is absent. Later calls find the same entry, so files written earlier stay
     * decryptable.
     */
    private fun key(): SecretKey {
        keyProvider?.invoke()?.let { return it }
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return (store.getKey(ALIAS, null) as? SecretKey) ?: KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore",
        ).apply {
            init(
                KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                ).setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build(),
            )
        }.generateKey()
    }

    /**
     * Returns the cached object itself, not a copy, so callers that change state copy it first, as
     * install, unlock, onlineGrant, polled and revoked do. Otherwise a failed save would leave the
     * cache altered.
     */
    @Synchronized private fun state(c: Context): JSONObject {
        val dir = c.noBackupFilesDir.absolutePath
        if (cachedDir == dir) cached?.let { return it }
        // File layout: version byte 1, 12-byte GCM IV, ciphertext. A missing,
        // corrupt or undecryptable file is treated as empty state.
        val loaded = runCatching {
            val bytes = file(c).readFully()
            // More than 13 bytes are required, because one version byte plus twelve IV bytes must
            // still leave ciphertext, and a valid GCM ciphertext always carries a 16-byte tag.
            require(bytes.size > 13 && bytes[0].toInt() == 1)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
            JSONObject(String(cipher.doFinal(bytes.copyOfRange(13, bytes.size)), Charsets.UTF_8))
        }.getOrDefault(JSONObject())
        // The empty fallback is cached too, so a damaged file stays treated as empty until the
        // next save replaces it.
        cachedDir = dir
        cached = loaded
        return loaded
    }
    private fun save(c: Context, s: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // With no parameter spec the cipher picks a random IV. That IV is read back from cipher.iv
        // and written after the version byte so state() can rebuild it.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val bytes = byteArrayOf(1) + cipher.iv + cipher.doFinal(s.toString().toByteArray(Charsets.UTF_8))
        val atomic = file(c)
        val out = atomic.startWrite()
        // Publish the cached value only after the atomic replace succeeds.
        try { out.write(bytes); atomic.finishWrite(out) } catch (error: Exception) { atomic.failWrite(out); cached = null; throw error }
        cachedDir = c.noBackupFilesDir.absolutePath
        cached = s
    }
    /**
     * A record counts only if both the stored owner and the stored device match. A record for
     * another owner, or one carried onto another device, is read as absent by every public call.
     */
    private fun owned(c: Context, s: JSONObject, owner: String) = s.optString("owner") == owner && s.optString("device") == DeviceIdentity.get(c)
    /**
     * Produces a 256-bit PBKDF2 hash. The spec's internal copy of the PIN is cleared in finally
     * even when derivation throws, while the caller's array is left as it was.
     */
    private fun derive(pin: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin, salt, ITERATIONS, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Inverse of hex: "0aff" splits into "0a" and "ff" and gives bytes 10 and -1.
     */
    private fun bytes(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    data class Verifier(val salt: String, val hash: String, val digest: String)
    /**
     * Accepts only 8 to 12 characters, all '0' to '9'. The digest is SHA-256 over the salt
     * followed by the hash.
     */
    fun verifier(pin: CharArray): Verifier {
        require(pin.size in 8..12 && pin.all { it in '0'..'9' })
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        val hash = derive(pin, salt)
        return Verifier(hex(salt), hex(hash), hex(MessageDigest.getInstance("SHA-256").digest(salt + hash)))
    }

    @Synchronized
    fun install(c: Context, owner: String, response: JSONObject, v: Verifier? = null) {
        // The server response must name this owner and this device. Otherwise require throws
        // before anything is written.
        require(response.getString("childId") == owner && response.getString("deviceId") == DeviceIdentity.get(c))
        val old = state(c)
        // Fields of an existing record for the same owner and device, such as queued events and a
        // running grant, are kept. A record for anyone else is discarded.
        val s = if (owned(c, old, owner)) JSONObject(old.toString()) else JSONObject()
        s.put("owner", owner).put("device", DeviceIdentity.get(c))
            .put("channel", response.getString("channelId")).put("secret", response.getString("secret"))
        // Only with a Verifier are the hash, salt, epoch and actor replaced and the failure
        // counter and cooldown reset. Without one, any previously enrolled PIN stays in place.
        if (v != null) s.put("salt", v.salt).put("hash", v.hash).put("epoch", response.getString("offlineEpoch"))
            .put("actor", response.getString("actorId")).put("failures", 0).put("cooldown", 0)
        save(c, s)
    }

    @Synchronized
    fun channel(c: Context, owner: String) = state(c).takeIf { owned(c, it, owner) && it.optString("secret").isNotEmpty() }?.let { JSONObject(it.toString()) }
    @Synchronized
    fun enrolled(c: Context, owner: String) = state(c).let { owned(c, it, owner) && it.optString("hash").isNotEmpty() }
    @Synchronized
    fun active(c: Context, owner: String?): Boolean {
        if (owner == null) return false
        val s = state(c)
        // A grant counts only on the boot it started on, because elapsed() restarts at boot. Since
        // until is an elapsed deadline, changing the wall clock neither shortens nor extends it.
        return owned(c, s, owner) && s.optInt("grantBoot", -1) == boot(c) && elapsed() < s.optLong("until", 0L)
    }

    private fun begin(s: JSONObject, c: Context, id: String, minutes: Int) {
        // Example: 15 minutes at elapsed 1,000,000 gives until 1,900,000.
        require(minutes in listOf(5, 15, 30)); s.put("grantId", id).put("until", elapsed() + minutes * 60_000L).put("grantBoot", boot(c))
    }
    /**
     * Verifies the recovery PIN and, on success, queues an audit event and starts
     * a local grant for [minutes]. Returns null on success, otherwise a message
     * for the user.
     */
    @Synchronized
    fun unlock(c: Context, owner: String, pin: CharArray, minutes: Int): String? {
        require(minutes in listOf(5, 15, 30))
        val read = state(c).takeIf { owned(c, it, owner) && it.optString("hash").isNotEmpty() }
            ?: return "Offline recovery has not been enrolled. A guardian or SUPER_ADMIN must sign in below while online."
        val s = JSONObject(read.toString())
        // After five failures, a cooldown recorded on a different boot is restarted on this boot,
        // since an elapsed deadline from another boot means nothing here. Once the deadline
        // passes, the counter returns to zero and this attempt proceeds.
        if (s.optInt("failures") >= 5) {
            if (s.optInt("attemptBoot", -1) != boot(c)) { s.put("attemptBoot", boot(c)).put("cooldown", elapsed() + COOLDOWN); save(c, s) }
            if (elapsed() < s.optLong("cooldown")) return "Too many attempts. Wait 15 minutes, or use authenticated online guardian recovery."
            s.put("failures", 0)
        }
        // A PIN of the wrong length counts as a failed attempt without deriving a hash.
        if (pin.size !in 8..12) {
            // Example: failures at 4 become 5, so cooldown becomes elapsed plus 900,000 and later
            // unlocks are refused until it passes.
            s.put("failures", s.optInt("failures") + 1).put("attemptBoot", boot(c)); if (s.optInt("failures") >= 5) s.put("cooldown", elapsed() + COOLDOWN); save(c, s); return "PIN not accepted. Repeated attempts are rate limited."
        }
        val actual = derive(pin, bytes(s.getString("salt")))
        val expected = bytes(s.getString("hash"))
        // Constant-time comparison of the derived and stored hashes.
        if (!MessageDigest.isEqual(actual, expected)) {
            s.put("failures", s.optInt("failures") + 1).put("attemptBoot", boot(c)); if (s.optInt("failures") >= 5) s.put("cooldown", elapsed() + COOLDOWN); save(c, s); return "PIN not accepted. Repeated attempts are rate limited."
        }
        val events = s.optJSONArray("events") ?: JSONArray()
        // The queue holds at most 4096 events. When it is full the PIN has already matched, but
        // nothing is saved and no grant starts.
        if (events.length() >= 4096) return "Recovery audit queue is full. Use online guardian recovery to synchronise it."
        val id = UUID.randomUUID().toString()
        // occurredAt uses the wall clock as an ISO-8601 UTC instant for reporting, while the grant
        // deadline uses the elapsed clock.
        events.put(JSONObject().put("id", id).put("minutes", minutes).put("epoch", s.getString("epoch")).put("occurredAt", Instant.ofEpochMilli(wall()).toString()))
        s.put("events", events).put("failures", 0).put("cooldown", 0); begin(s, c, id, minutes); save(c, s); return null
    }
    @Synchronized
    fun onlineGrant(c: Context, owner: String, g: JSONObject, serverTime: String, transitMs: Long = 0L) {
        val s = state(c)
        // A grant whose id already equals remoteId has been applied, so repeated polls do not
        // extend it.
        if (!owned(c, s, owner) || s.optString("remoteId") == g.getString("id")) return
        // Example: endsAt ten minutes after serverTime with transitMs 2,000 leaves 598,000 ms.
        // With minutes 15 the cap is 900,000, so until becomes elapsed plus 598,000.
        val remaining = Instant.parse(g.getString("endsAt")).toEpochMilli() - Instant.parse(serverTime).toEpochMilli() - transitMs.coerceAtLeast(0L)
        if (remaining <= 0L) return
        val next = JSONObject(s.toString()); next.put("remoteId", g.getString("id")).put("grantId", g.getString("id")).put("until", elapsed() + minOf(remaining, g.getInt("minutes") * 60_000L)).put("grantBoot", boot(c)); save(c, next)
    }
    @Synchronized
    fun polled(c: Context, owner: String, response: JSONObject, transitMs: Long = 0L) {
        val old = state(c); if (!owned(c, old, owner)) return
        require(response.getString("childId") == owner && response.getString("deviceId") == DeviceIdentity.get(c))
        val s = JSONObject(old.toString()); val accepted = response.optJSONArray("accepted") ?: JSONArray()
        val ids = (0 until accepted.length()).map { accepted.getString(it) }.toSet()
        val events = s.optJSONArray("events") ?: JSONArray()
        // Drops every queued event whose id the server lists as accepted. Accepted ids with no
        // matching event are ignored.
        s.put("events", JSONArray((0 until events.length()).map { events.getJSONObject(it) }.filterNot { ids.contains(it.getString("id")) }))
        // Unless the server confirms offline recovery is valid for the stored epoch, the hash and
        // salt are removed, which disables unlock. A locally started grant is also ended, while a
        // server grant keeps its deadline.
        if (!(response.optBoolean("offlineValid") && response.optString("offlineEpoch") == s.optString("epoch"))) {
            s.remove("hash"); s.remove("salt"); if (s.optString("grantId") != s.optString("remoteId")) s.remove("until")
        }
        // With no grant in the response, a running server-issued grant is ended. Saving first lets
        // onlineGrant read the pruned record through state().
        if (response.optJSONObject("grant") == null && s.optString("grantId") == s.optString("remoteId")) s.remove("until"); save(c, s)
        response.optJSONObject("grant")?.let { onlineGrant(c, owner, it, response.getString("serverTime"), transitMs) }
    }
    @Synchronized
    fun revoked(c: Context, owner: String) {
        val old = state(c); if (!owned(c, old, owner)) return
        // Removes the channel secret, PIN verifier and grant deadline but keeps owner, device and
        // queued events. Afterwards channel returns null and enrolled and active return false.
        save(c, JSONObject(old.toString()).also { o -> listOf("secret", "hash", "salt", "until").forEach(o::remove) })
    }

    /** Clears the in-memory state cache for tests. */
    internal fun resetForTest() = Unit.also { cached = null; cachedDir = null }
}
