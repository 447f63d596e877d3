/*
 * Sends a guardian review request, either for downtime or for one restricted package, at most once
 * per key per day, with all submissions serialised through one mutex. send checks the session,
 * fetches device rules over HTTP to pick the reviewer, and requires a live socket for that
 * session. It then reserves or reuses a local id and timestamp in per-owner shared preferences,
 * encrypts the message and delivers it. confirmed reports whether a key already has a valid server
 * id from the last 24 hours, and send returns early in that case. The session is re-checked after
 * each suspending step, and the server id is stored only if the session still matches.
 */
package com.melrelia.messagingapp.screens

import android.content.Context

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.crypto.ChatEncryption
import com.melrelia.messagingapp.local.MessageEntity
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.utils.validContactUuid

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Sends a guardian review request for a restricted app or for downtime over the family chat socket.
 * Each request keeps a locally reserved id and timestamp for a day, and is confirmed once the server
 * returns its id.
 */
object GuardianRestrictionRequest {
    /**
     * A single lock for the whole object, so two concurrent sends for the same key cannot reserve
     * different ids.
     */
    private val submissions = Mutex()

    /**
     * Preferences are separate per owner, so another account on the device never reuses these
     * reservations; each key stores ":id", ":at" and ":server_id" entries.
     */
    private fun prefs(context: Context, owner: String) = context.getSharedPreferences("guardian_requests_$owner", Context.MODE_PRIVATE)

    fun confirmed(context: Context, owner: String, key: String): Boolean {
        val p = prefs(context, owner)
        // The timestamp must be less than 24 hours old and not in the future; a missing ":at"
        // reads as 0, which gives a difference of the whole epoch time, far above 86,400,000, so
        // the result is false.
        return validContactUuid(p.getString("$key:server_id", null).orEmpty()) && (System.currentTimeMillis() - p.getLong("$key:at", 0L)) in 0 until 86_400_000L
    }

    suspend fun send(context: Context, appName: String?, packageName: String?, downtime: Boolean): Unit = withContext(Dispatchers.IO) {
        submissions.withLock {
        val session = SessionManager.getSession(context) ?: throw IllegalStateException("Sign in before contacting your guardian.")
        val owner = session.userId
        val api = Retrofit.Builder().client(AuthHttp.base).baseUrl(AppConfig.BASE_URL).addConverterFactory(GsonConverterFactory.create()).build().create(AuthApiService::class.java)
        // Strips any existing prefix so the header is never doubled: a token of "Bearer abc" still
        // yields "Bearer abc".
        val bearer = "Bearer ${session.token.removePrefix("Bearer ").trim()}"
        // Resolve the managing guardian from the server's device rules.
        val rules = api.getDeviceRestrictions(bearer, owner)
        if (!rules.isSuccessful) throw IllegalStateException("Your device rules could not be verified. Please try again.")
        // reviewGuardianId rejects a missing guardian, one failing validContactUuid, and one equal
        // to the owner ignoring case.
        val reviewer = reviewGuardianId(owner, rules.body()?.rules?.guardian_id)
            ?: throw IllegalStateException("No managing guardian is available. Review your Family pairing.")
        // The HTTP call suspends, so the signed-in session may have changed meanwhile.
        if (SessionManager.getSession(context) != session) throw IllegalStateException("Your account changed. Please try again.")
        // Delivery needs a live socket bound to the current session.
        val socket = SocketManager.connectedSocketForSession(owner, session.token)
            ?: throw IllegalStateException("Connect to family chat before requesting a review.")
        // All downtime requests share the "downtime" key; otherwise packageName is required and
        // becomes the key.
        val key = if (downtime) "downtime" else packageName ?: throw IllegalStateException("The restricted app is unavailable.")
        val reservation = prefs(context, owner)
        if (confirmed(context, owner, key)) return@withLock
        // Reuses an id reserved under 24 hours ago; otherwise it stores a new UUID with the
        // current time and clears any old server id, using commit so the reservation is written
        // before sending.
        val id = reservation.getString("$key:id", null)?.takeIf { System.currentTimeMillis() - reservation.getLong("$key:at", 0L) < 86_400_000L }
            ?: UUID.randomUUID().toString().also { reservation.edit().putString("$key:id", it).putLong("$key:at", System.currentTimeMillis()).remove("$key:server_id").commit() }
        val content = if (downtime) "🛡️ Please review my FamSafe downtime or device lock. I would like to use my device." else "🛡️ Requested +15 mins screen time for $appName ($packageName)."
        // Reuse the reserved id and timestamp on retry; the content is encrypted before it is sent.
        val outbound = MessageEntity(id, owner, reviewer, null, content, reservation.getLong("$key:at", System.currentTimeMillis()))
        val encrypted = ChatEncryption(context, owner).encrypt(outbound)
        // Re-checks the session after encryption and requires the very same socket instance
        // (identity, not equality) that was found earlier.
        if (SessionManager.getSession(context) != session || SocketManager.connectedSocketForSession(owner, session.token) !== socket) throw IllegalStateException("Check failed.")
        // The lambda lets the delivery wait ask whether the session is still the one this request
        // started with.
        val serverId = deliverGuardianMessage(socket, id, reviewer, encrypted) { SessionManager.getSession(context) == session }
        if (SessionManager.getSession(context) != session) throw IllegalStateException("Check failed.")
        // With ":at" already set, this makes confirmed true for the next day when the id passes
        // validContactUuid, so later sends for this key return early.
        reservation.edit().putString("$key:server_id", serverId).commit()
        }
    }
}
