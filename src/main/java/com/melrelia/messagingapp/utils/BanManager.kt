package com.melrelia.messagingapp.utils

import android.content.Context
import android.content.SharedPreferences
import com.melrelia.messagingapp.session.Jwt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Single source of truth for "this account is banned / suspended". A restriction is
 * only armed for the account of the current session, and is persisted so it survives
 * a process restart.
 */
object BanManager {

    /** The kind of restriction. */
    enum class Restriction { BANNED, SUSPENDED }

    /**
     * A restriction that was confirmed for one account. [source] records where the
     * confirmation came from ("restored" when it was re-armed from storage).
     */
    data class Confirmed(
        val account: String,
        val restriction: Restriction,
        val source: String
    )

    private val _confirmed = MutableStateFlow<Confirmed?>(null)
    private val _isBanned = MutableStateFlow(false)

    /** Supplier of the current session, installed from the application context by [attach]. */
    @Volatile
    var session: () -> SessionManager.Session? = { null }

    /** The restriction confirmed for the current account, if any. */
    val confirmed: StateFlow<Confirmed?> = _confirmed

    /** Whether the current account is restricted. */
    val isBanned: StateFlow<Boolean> = _isBanned

    // ── Durable persistence ──────────────────────────────────────────────────
    // The flags above are in-memory, so the confirmed restriction is persisted and a
    // fresh process can re-arm it on startup.
    @Volatile
    private var store: SharedPreferences? = null

    /**
     * Wire up durable persistence and restore a previously confirmed restriction.
     */
    @Synchronized
    fun attach(context: Context) {
        val app = context.applicationContext
        // Capture the application context, not the caller's, so this singleton never keeps an
        // Activity alive.
        session = { SessionManager.getSession(app) }
        val prefs = app.getSharedPreferences("famsafe_account_status", Context.MODE_PRIVATE)
        store = prefs
        // A restored ban is trusted only for the same account that was banned — if a
        // different account has since logged in, the old ban must not lock it out.
        val account = prefs.getString("account", null)
        val restrictionName = prefs.getString("restriction", null)
        if (
            account != null &&
            restrictionName != null &&
            account.equals(getCurrentAccount(), ignoreCase = true)
        ) {
            // An unrecognised stored name restores nothing, and the stored values are left in
            // place.
            val restriction = runCatching { Restriction.valueOf(restrictionName) }.getOrNull()
            if (restriction != null) {
                _confirmed.value = Confirmed(account, restriction, "restored")
                _isBanned.value = true
            }
        } else {
            // Also reached when no session exists yet, because equals(null) is false, so a stored
            // restriction is discarded rather than kept for later.
            prefs.edit().clear().apply()
        }
    }

    /**
     * Does nothing before attach. A null restriction removes every key; otherwise the account and
     * the enum name are written.
     */
    private fun persist() {
        val value = _confirmed.value
        store?.edit()?.apply {
            if (value == null) clear()
            else putString("account", value.account).putString("restriction", value.restriction.name)
        }?.apply()
    }

    fun getCurrentAccount(): String? = session()?.userId

    /**
     * Returns the session's userId only when the header's token, minus a "Bearer "/"bearer "
     * prefix, matches the session login. Returns null with no session, an empty token or a
     * mismatch.
     */
    fun accountFor(authorization: String?): String? {
        val auth = session() ?: return null
        val candidate = authorization
            ?.removePrefix("Bearer ")
            ?.removePrefix("bearer ")
            ?.trim()
        val userId = auth.userId
        return if (!candidate.isNullOrEmpty() && Jwt.sameLogin(candidate, auth.token)) {
            userId
        } else {
            null
        }
    }

    /**
     * Record that the backend has confirmed this exact restriction. Locks the current
     * app only if [account] is still the account of the current session.
     */
    @Synchronized
    fun confirmRestricted(account: String?, restriction: Restriction, source: String): Boolean {
        // Accounts match case-insensitively. With no current session, every account is rejected.
        if (account == null || !account.equals(getCurrentAccount(), ignoreCase = true)) return false

        _confirmed.value = Confirmed(account, restriction, source)
        _isBanned.value = true
        persist()
        return true
    }

    @Synchronized
    fun confirmActive(account: String?, source: String): Boolean {
        // Only the current account may lift a restriction. Any other account leaves the stored
        // state as it was.
        if (account == null || !account.equals(getCurrentAccount(), ignoreCase = true)) return false

        _confirmed.value = null
        _isBanned.value = false
        persist()
        return true
    }

    /**
     * Clears the confirmed restriction unless it belongs to [account].
     */
    @Synchronized
    fun onSessionChanged(account: String?) {
        val current = _confirmed.value
        // A null account always clears, as does any account other than the restricted one.
        if (current == null || !current.account.equals(account, ignoreCase = true)) {
            _confirmed.value = null
            _isBanned.value = false
            persist()
        }
    }

    /** Clear the restriction. */
    @Synchronized
    fun reset() {
        _confirmed.value = null
        _isBanned.value = false
        persist()
    }
}
