package com.melrelia.messagingapp.session

import android.content.Context
import org.json.JSONObject

/**
 * The stored credentials of the signed-in account, in the app's private storage. Writes are
 * committed before they return, so a read right after sees them.
 */
object SessionVault {
    private const val PREFS = "session_vault"
    private const val KEY = "credentials"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The stored credentials; null when none are stored or the entry cannot be read. */
    fun read(context: Context): Credentials? {
        val stored = prefs(context).getString(KEY, null) ?: return null
        return runCatching {
            val json = JSONObject(stored)
            Credentials(
                userId = json.getString("userId"),
                identity = json.getString("identity"),
                mode = SessionMode.valueOf(json.getString("mode")),
                access = json.getString("access"),
                accessExpiresAt = if (json.isNull("accessExpiresAt")) null else json.getLong("accessExpiresAt"),
                refresh = if (json.isNull("refresh")) null else json.getString("refresh"),
                sessionId = if (json.isNull("sessionId")) null else json.getString("sessionId"),
                generation = json.optLong("generation", 0L),
            )
        }.getOrNull()
    }

    /** Stores [credentials]; null erases the entry. */
    fun write(context: Context, credentials: Credentials?) {
        val editor = prefs(context).edit()
        if (credentials == null) {
            editor.remove(KEY)
        } else {
            val json = JSONObject()
                .put("userId", credentials.userId)
                .put("identity", credentials.identity)
                .put("mode", credentials.mode.name)
                .put("access", credentials.access)
                .put("accessExpiresAt", credentials.accessExpiresAt ?: JSONObject.NULL)
                .put("refresh", credentials.refresh ?: JSONObject.NULL)
                .put("sessionId", credentials.sessionId ?: JSONObject.NULL)
                .put("generation", credentials.generation)
            editor.putString(KEY, json.toString())
        }
        editor.commit()
    }
}
