package com.melrelia.messagingapp.session

import android.util.Base64
import org.json.JSONObject

/**
 * Reads the claims of the server's access tokens. Nothing here checks a signature: the server
 * does that, and the app only uses the claims to tell logins apart and to plan renewal.
 */
object Jwt {
    /** The bare token of a credential or an Authorization value; null when nothing is left. */
    fun bearer(value: String?): String? {
        val trimmed = value?.trim() ?: return null
        val token = if (trimmed.startsWith("Bearer ", ignoreCase = true)) trimmed.substring(7).trim() else trimmed
        return token.takeIf { it.isNotEmpty() }
    }

    /** The decoded claims, or null for anything that is not a three-part token with a JSON body. */
    fun payload(token: String?): JSONObject? {
        val parts = bearer(token)?.split('.') ?: return null
        if (parts.size != 3 || parts[1].isEmpty()) return null
        return runCatching {
            val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            JSONObject(String(Base64.decode(parts[1], flags), Charsets.UTF_8))
        }.getOrNull()
    }

    /** The account the token was issued to: its "id" claim, else "sub". */
    fun subject(token: String?): String? = payload(token)?.let { claims ->
        claim(claims, "id") ?: claim(claims, "sub")
    }

    /** The server session a renewable token belongs to; null for legacy tokens. */
    fun sessionId(token: String?): String? = payload(token)?.let { claim(it, "sid") }

    /** The "exp" claim in milliseconds, or null when the token has none. */
    fun expiresAtMillis(token: String?): Long? =
        payload(token)?.optLong("exp", 0L)?.takeIf { it > 0L }?.times(1000L)

    /**
     * True when both tokens belong to one login: the same token, or the same account and the same
     * server session (both without one for legacy tokens), so a renewed token still counts.
     */
    fun sameLogin(first: String?, second: String?): Boolean {
        val a = bearer(first) ?: return false
        val b = bearer(second) ?: return false
        if (a == b) return true
        val subject = subject(a) ?: return false
        return subject.equals(subject(b), ignoreCase = true) && sessionId(a) == sessionId(b)
    }

    // A missing claim and a JSON null both read as absent.
    private fun claim(claims: JSONObject, name: String): String? =
        if (claims.isNull(name)) null else claims.optString(name).takeIf { it.isNotBlank() }
}
