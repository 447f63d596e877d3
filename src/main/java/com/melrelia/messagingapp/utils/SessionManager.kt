package com.melrelia.messagingapp.utils

import android.content.Context
import android.content.SharedPreferences
import com.melrelia.messagingapp.api.AuthResponse
import com.melrelia.messagingapp.services.PushTokenRegistrar
import com.melrelia.messagingapp.session.AuthSessions
import com.melrelia.messagingapp.session.Credentials
import com.melrelia.messagingapp.session.Jwt
import com.melrelia.messagingapp.session.RenewableSessions
import com.melrelia.messagingapp.session.SessionMode
import com.melrelia.messagingapp.session.SessionVault
import com.melrelia.messagingapp.session.Supervision
import com.melrelia.messagingapp.sos.SosStateStore
import com.melrelia.messagingapp.support.SupportStore
import com.melrelia.messagingapp.tamper.ProtectionPolicyStore
import com.melrelia.messagingapp.tamper.ProtectionSync
import com.melrelia.messagingapp.tamper.TamperMonitor
import com.melrelia.messagingapp.tamper.TamperProtection
import com.melrelia.messagingapp.vpn.WebFilterController
import com.melrelia.messagingapp.widgets.FamilyWidgetProvider
import com.melrelia.messagingapp.work.LocationSyncScheduler

object SessionManager {
    private const val PREF_NAME = "messaging_session"
    private const val KEY_TOKEN = "jwt_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_NAME = "display_name"

    /** Who owns the most recent sign-in; survives sign-out on this device. */
    private const val KEY_RETAINED = "retained_owner"
    private const val KEY_RETAINED_REASON = "retained_reason"
    private const val KEY_RETAINED_NAME = "retained_name"

    /** Stamped with System.nanoTime() whenever the stored identity changes. */
    private const val KEY_LOGIN = "login_epoch"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    @Synchronized
    internal fun credentials(context: Context): Credentials? {
        // Reads and writes here share the object's monitor with the synchronized(SessionManager)
        // blocks below. Holding it makes the migration and vault checks atomic against sign-in and
        // sign-out.
        val userId = prefs(context).getString(KEY_USER_ID, null)?.takeIf(String::isNotBlank)
        val legacyToken = prefs(context).getString(KEY_TOKEN, null)?.takeIf(String::isNotBlank)
        // A plaintext token moves into the vault only when an account id exists. The token is
        // removed either way and the login epoch is stamped.
        if (legacyToken != null) {
            if (userId != null) SessionVault.write(context, legacy(legacyToken, userId))
            prefs(context).edit().remove(KEY_TOKEN).putLong(KEY_LOGIN, System.nanoTime()).commit()
            context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                .edit().remove("auth_token").commit()
        }

        val stored = SessionVault.read(context)
            // A bare subject without a stored credential cannot resume. Keep
            // ownership for sync/enforcement, but clear the old plaintext id
            // and force fresh authentication.
            ?: return if (userId == null) null else {
                prefs(context).edit()
                    .remove(KEY_USER_ID)
                    .putString(KEY_RETAINED, userId)
                    .putString(KEY_RETAINED_REASON, Retained.REAUTH_REQUIRED.name)
                    .putLong(KEY_LOGIN, System.nanoTime())
                    .commit()
                null
            }

        // The vault counts only when its account matches the stored id, ignoring case. A missing
        // stored id also wipes the vault.
        return stored.takeIf { userId != null && it.userId.equals(userId, ignoreCase = true) }
            ?: run {
                // A vault without the matching subject is discarded so the
                // next startup authenticates.
                SessionVault.write(context, null)
                null
            }
    }

    @Synchronized
    fun migrateLegacyStorage(context: Context) {
        val legacy = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        // Clears the second legacy location even when credentials() finds no token to migrate.
        if (legacy.contains("auth_token")) legacy.edit().remove("auth_token").commit()
        credentials(context)
    }

    private fun legacy(token: String, userId: String): Credentials = Credentials(
        userId = userId,
        access = token,
        mode = SessionMode.LEGACY,
        identity = token,
        accessExpiresAt = Jwt.expiresAtMillis(token),
        refresh = null,
        sessionId = null,
        generation = 0L,
    )

    /// The active session, or null when nobody is signed in.
    fun getSession(context: Context): Session? = credentials(context)?.let {
        Session(it.access, it.userId, it.identity)
    }

    fun getToken(context: Context): String? = credentials(context)?.access

    fun getUserId(context: Context): String? = credentials(context)?.userId

    /// Whose device is this, for enforcement purposes. Falls back to the
    /// retained owner when nobody is signed in.
    fun enforcementOwner(context: Context): String? =
        getUserId(context) ?: retainedOwner(context)

    /// Who was signed in most recently, if anyone is not signed in now.
    fun retainedOwner(context: Context): String? =
        prefs(context).getString(KEY_RETAINED, null)?.takeIf { it.isNotBlank() }

    /**
     * An unrecognised stored reason yields null instead of throwing.
     */
    fun retainedReason(context: Context): Retained? =
        prefs(context).getString(KEY_RETAINED_REASON, null)
            ?.runCatching { Retained.valueOf(this) }?.getOrNull()

    fun retainedName(context: Context): String? =
        prefs(context).getString(KEY_RETAINED_NAME, null)

    /// The account's name.
    fun displayName(context: Context): String? =
        prefs(context).getString(KEY_NAME, null)

    fun mode(context: Context): SessionMode? = credentials(context)?.mode

    /// False when a different account has claimed this device and is still
    /// supervised.
    fun signInAllowed(context: Context, userId: String): Boolean {
        // With no retained owner, or the same one in any letter case, sign-in is allowed. A
        // different account may sign in only once the previous owner is no longer supervised.
        val previous = retainedOwner(context) ?: return true
        return previous.equals(userId, ignoreCase = true) ||
            !Supervision.isSupervised(context, previous)
    }

    fun saveSession(context: Context, token: String, userId: String) {
        // Falls back to the raw token when Jwt.bearer yields null.
        val bearer = Jwt.bearer(token) ?: token
        saveCredentials(context, legacy(bearer, userId), displayName = null)
    }

    /// Persist a renewable session when the response carries one, otherwise legacy fields.
    fun saveLogin(context: Context, response: AuthResponse) {
        // A missing account id throws IllegalArgumentException; a missing token throws
        // IllegalStateException.
        val userId = requireNotNull(response.userId) { "login without account id" }
        val bearer = checkNotNull(Jwt.bearer(response.token)) { "login without token" }
        val credentials = if (
            RenewableSessions.enabled &&
            !response.refreshToken.isNullOrBlank() &&
            !response.sessionId.isNullOrBlank() &&
            response.generation != null &&
            (Jwt.subject(bearer)?.equals(userId, ignoreCase = true) != false)
        ) {
            // Here access holds the bearer token, while the session id becomes the identity.
            Credentials(
                userId = userId,
                access = bearer,
                mode = SessionMode.RENEWABLE,
                identity = requireNotNull(response.sessionId),
                accessExpiresAt = response.expiresIn
                    ?.let { System.currentTimeMillis() + it * 1_000L }
                    ?: Jwt.expiresAtMillis(bearer),
                refresh = response.refreshToken,
                sessionId = response.sessionId,
                generation = requireNotNull(response.generation),
            )
        } else legacy(bearer, userId)
        saveCredentials(context, credentials, response.username)
    }

    fun saveCredentials(context: Context, credentials: Credentials, displayName: String?) {
        val newId = credentials.userId
        // The retained owner counts as previous, so signing in as someone else after a sign-out is
        // still a switch.
        val previous = getUserId(context) ?: retainedOwner(context)
        val switching = previous != null && !previous.equals(newId, ignoreCase = true)

        // Attribute the previous account's consent before switching to another account.
        if (switching) TamperProtection.attributeConsentBeforeSwitch(context, previous)

        // Web filter rules follow the account switch; failures are ignored.
        if (switching) runCatching { WebFilterController.onSessionChanged(context, previous, newId) }

        // Any tray entry belonging to anyone else is stranded now.
        val stateOwner = FloatingChats.state.value.owner
        if (stateOwner != null && stateOwner != newId) FloatingChats.clear()

        // Write the account identity through the web filter's session commit;
        // it is exclusive only for a first sign-in or an account switch.
        WebFilterController.commitSession(previous == null || switching) {
            synchronized(SessionManager) {
                SessionVault.write(context, credentials)
                with(prefs(context).edit()) {
                    putString(KEY_USER_ID, newId)
                    putLong(KEY_LOGIN, System.nanoTime())
                    remove(KEY_TOKEN)
                    // Signing in ends retention, so enforcementOwner now resolves through the
                    // signed-in id.
                    remove(KEY_RETAINED)
                    remove(KEY_RETAINED_REASON)
                    remove(KEY_RETAINED_NAME)
                    if (displayName != null) putString(KEY_NAME, displayName)
                    else if (switching) remove(KEY_NAME)
                    commit()
                }
            }
        }
        // Runs only after the vault and prefs are committed.
        AuthSessions.onSignedIn(credentials)

        // A consent grant belongs to one account: drop it on a switch, and
        // release device admin when the previous owner had a published policy.
        if (switching) {
            TamperProtection.clearGrant(context)
            // A missing policy counts as version 0, so admin is left alone.
            if ((ProtectionPolicyStore.policy(context, previous)?.version ?: 0L) > 0L) {
                TamperProtection.releaseAdmin(context)
            }
        }

        ProtectionSync.trigger(context)

        BanManager.onSessionChanged(newId)
        if (switching) SupportStore.clear(context)
        FamilyWidgetProvider.renderAll(context)
        LocationSyncScheduler.schedule(context, newId)
        TamperMonitor.check(context)
        // Failures are ignored.
        if (previous == null || switching) {
            runCatching { WebFilterController.afterSessionSaved(context) }
        }
    }

    /// Replaces the stored credentials only while they still match `expected`,
    /// so a concurrent sign-in or clear is not overwritten.
    internal fun replaceCredentials(
        context: Context,
        expected: Credentials,
        next: Credentials,
    ): Boolean = synchronized(this) {
        // This re-enters the same monitor, which Kotlin allows.
        val current = credentials(context) ?: return false
        // access is not compared, so a rotated access token with the same identity and refresh
        // token still matches.
        if (
            current.userId != expected.userId ||
            current.identity != expected.identity ||
            current.refresh != expected.refresh
        ) return false
        SessionVault.write(context, next)
        true
    }

    /// The session ended, but who owned this device is retained.
    fun endLogin(context: Context, reason: Retained) {
        // With nothing stored, nothing is notified or cleared.
        val current = credentials(context) ?: return
        val name = displayName(context)

        // Tell the server the device is leaving this account before its token
        // stops working.
        PushTokenRegistrar.onSignedOut(context, Session(current.access, current.userId, current.identity))

        FloatingChats.clear()

        SosStateStore.clearForSignOut()

        TamperMonitor.signedOut(context)

        GeofenceManager.clearForSignOut(context)

        // Erase only if the session being ended is still the stored one.
        WebFilterController.commitSession(false) {
            synchronized(SessionManager) {
                // A sign-in that replaced the session in the meantime is left intact.
                if (credentials(context)?.identity == current.identity) {
                    SessionVault.write(context, null)
                    prefs(context).edit()
                        .remove(KEY_USER_ID)
                        .remove(KEY_TOKEN)
                        .putString(KEY_RETAINED, current.userId)
                        .putString(KEY_RETAINED_REASON, reason.name)
                        .putString(KEY_RETAINED_NAME, name)
                        .putLong(KEY_LOGIN, System.nanoTime())
                        .commit()
                }
            }
        }
        // Called even when the erase was skipped because the session had changed.
        AuthSessions.onLoginEnded(current.userId, reason)

        BanManager.onSessionChanged(null)
        SupportStore.clear(context)
        FamilyWidgetProvider.renderAll(context)
    }

    fun clearSession(context: Context) {
        // Unlike endLogin, this path forgets the retained owner too and commits exclusively.
        val outgoing = getUserId(context) ?: retainedOwner(context)
        runCatching { WebFilterController.onSessionChanged(context, outgoing, null) }
        PushTokenRegistrar.onSignedOut(context, getSession(context))

        FloatingChats.clear()

        SosStateStore.clearForSignOut()

        TamperMonitor.signedOut(context)

        GeofenceManager.clearForSignOut(context)
        WebFilterController.commitSession(true) {
            synchronized(SessionManager) {
                // Must run before prefs are cleared, because afterwards no owner can be resolved.
                TamperProtection.attributeConsentBeforeSwitch(
                    context,
                    getUserId(context) ?: retainedOwner(context),
                )
                SessionVault.write(context, null)
                // Removes every key, including retention and display name, so enforcementOwner
                // becomes null.
                prefs(context).edit().clear().commit()
            }
        }
        AuthSessions.onSignedOut()
        BanManager.onSessionChanged(null)
        SupportStore.clear(context)
        FamilyWidgetProvider.renderAll(context)
    }

    /** Why no account currently owns this device. */
    enum class Retained { REAUTH_REQUIRED, SIGNED_OUT_SUPERVISED }

    class Session(
        val token: String,
        val userId: String,
        val identity: String = token,
    ) {
        /**
         * Supports `val (token, userId) = session`. identity has no component.
         */
        operator fun component1(): String = token
        operator fun component2(): String = userId

        // An identity derived from the old token follows the new one.
        fun copy(
            token: String = this.token,
            userId: String = this.userId,
            identity: String = if (this.identity == this.token) token else this.identity,
        ): Session = Session(token, userId, identity)

        // `token` is excluded from equality and from toString.
        override fun equals(other: Any?): Boolean =
            other is Session && other.userId == userId && other.identity == identity
        /**
         * Uses the same fields as equals, so equal sessions hash alike.
         */
        override fun hashCode(): Int = 31 * userId.hashCode() + identity.hashCode()
        /**
         * Keeps the token out of logs.
         */
        override fun toString(): String = "Session(user=$userId)"
    }
}
