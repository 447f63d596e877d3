/*
 * Tracks whether the device administrator is active and which enforcement owner it is attributed
 * to, and issues short-lived grants that let a guardian-approved removal go ahead. Consent
 * attribution and grant fields share one private preferences file, and consent writes and grant
 * creation run while holding the SessionManager monitor. grantModification writes a grant, then
 * releases the admin, runs TamperMonitor.check and triggers ProtectionSync. hasGrant later checks
 * that grant against the current owner, policy version, hashed session, boot count and remaining
 * window, and disableWarning uses it to pick the message.
 */
package com.melrelia.messagingapp.tamper

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import com.melrelia.messagingapp.utils.SessionManager
import java.security.MessageDigest

object TamperProtection {
    const val DISABLE_WARNING =
        "FamSafe protection is enabled. Please open FamSafe to request guardian approval " +
            "before removing it. Deactivating Device Administrator may allow FamSafe to be " +
            "uninstalled, and your guardian may be told that protection was switched off."
    const val DISABLE_APPROVED =
        "A guardian approved this change. Deactivating Device Administrator allows FamSafe " +
            "to be uninstalled. Turning it back on later needs your consent in FamSafe."
    /**
     * 15 × 60 × 1000 = 900000 ms, measured on elapsedRealtime so wall-clock changes do not stretch
     * or shorten a grant.
     */
    const val WINDOW_MS = 15 * 60 * 1000L

    fun component(context: Context) = ComponentName(context, AdminReceiver::class.java)

    /**
     * Any failure, such as the service lookup throwing, is reported as inactive instead of
     * propagating.
     */
    fun isAdminActive(context: Context): Boolean = runCatching {
        context.getSystemService(DevicePolicyManager::class.java).isAdminActive(component(context))
    }.getOrDefault(false)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("tamper_protection", Context.MODE_PRIVATE)

    fun isEnabled(context: Context) = ProtectionPolicyStore.policy(context)?.enabled == true

    /**
     * When the admin is inactive the stored owner is wiped, so a later activation is attributed
     * afresh; when it is active but unattributed, the current enforcement owner is adopted and
     * persisted.
     */
    fun consentOwner(context: Context): String? = synchronized(SessionManager) {
        val store = prefs(context)
        val active = isAdminActive(context)
        if (!active) {
            if (store.contains("admin_consent_owner")) {
                store.edit().remove("admin_consent_owner").commit()
            }
            null
        } else store.getString("admin_consent_owner", null) ?: run {
            val owner = SessionManager.enforcementOwner(context)
            if (owner != null) store.edit().putString("admin_consent_owner", owner).commit()
            owner
        }
    }

    /**
     * Overwrites any prior owner, but only while the admin is active; a null owner leaves the
     * attribution untouched.
     */
    fun recordConsent(context: Context, owner: String? = SessionManager.enforcementOwner(context)) {
        synchronized(SessionManager) {
            if (owner != null && isAdminActive(context)) {
                prefs(context).edit().putString("admin_consent_owner", owner).commit()
            }
        }
    }

    /**
     * Records previous only when nothing is stored yet, so a later consentOwner call returns
     * previous instead of adopting whichever enforcement owner is current then.
     */
    fun attributeConsentBeforeSwitch(context: Context, previous: String?) {
        synchronized(SessionManager) {
            if (previous != null && isAdminActive(context) &&
                !prefs(context).contains("admin_consent_owner")
            ) {
                prefs(context).edit().putString("admin_consent_owner", previous).commit()
            }
        }
    }

    /**
     * Because consentOwner may persist an attribution, this check can write preferences.
     */
    fun adminActiveFor(context: Context, owner: String? = SessionManager.enforcementOwner(context)): Boolean =
        owner != null && consentOwner(context) == owner

    fun disableWarning(context: Context): CharSequence? = when {
        !adminActiveFor(context) -> null
        // A live grant is checked before the policy, so its owner sees the approval text even when
        // protection is enabled.
        hasGrant(context) -> DISABLE_APPROVED
        isEnabled(context) -> DISABLE_WARNING
        else -> null
    }

    /** A grant is valid only for the same owner, policy version, session, boot and time window. */
    fun hasGrant(context: Context): Boolean {
        val owner = SessionManager.enforcementOwner(context) ?: return false
        val store = prefs(context)
        // Example: until 1900000 with now 1500000 leaves 400000 ms, inside 1..900000; a missing
        // until gives a negative value and fails.
        val remaining = store.getLong("until", 0) - SystemClock.elapsedRealtime()
        val session = SessionManager.getSession(context) ?: return false
        if (!isEnabled(context) || store.getString("user", null) != owner) return false
        val version = ProtectionPolicyStore.policy(context)?.version ?: return false
        // The session is compared as the same lowercase hex SHA-256 that grantModification stores.
        // The stored boot default -2 differs from the settings default -1, so a grant with no boot
        // saved never matches.
        return store.getLong("grant_version", -1) == version &&
            store.getString("grant_session", null) ==
            MessageDigest.getInstance("SHA-256").digest(session.identity.toByteArray())
                .joinToString("") { "%02x".format(it) } &&
            store.getInt("boot", -2) ==
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1) &&
            remaining in 1..WINDOW_MS
    }

    fun activationIntent(context: Context): Intent =
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(context))
            .putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "FamSafe requests an extra confirmation step before standard uninstall. " +
                    "Android Device Admin can always be deactivated in Settings. It cannot " +
                    "prevent every uninstall method."
            )

    /**
     * True whenever nothing throws, including when the admin was already inactive.
     */
    fun releaseAdmin(context: Context) = runCatching {
        val manager = context.getSystemService(DevicePolicyManager::class.java)
        if (manager.isAdminActive(component(context))) manager.removeActiveAdmin(component(context))
    }.isSuccess

    internal fun grantModification(
        context: Context,
        owner: String,
        version: Long,
        expected: SessionManager.Session? = SessionManager.getSession(context)
    ): Boolean = synchronized(SessionManager) {
        // Rereading the session under the lock and requiring it to equal expected rejects the
        // grant if the session changed after the caller captured it.
        val session = SessionManager.getSession(context)
        if (session == null || session != expected || session.userId != owner ||
            ProtectionPolicyStore.policy(context)?.version != version || !isEnabled(context)
        ) return false
        // commit writes synchronously, so the grant is stored before releaseAdmin runs.
        prefs(context).edit()
            .putString("user", owner)
            .putLong("grant_version", version)
            .putString(
                "grant_session",
                MessageDigest.getInstance("SHA-256").digest(session.identity.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            )
            .putLong("until", SystemClock.elapsedRealtime() + WINDOW_MS)
            .putInt("boot", Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1))
            .commit()
        // The release result is ignored; true means only that the grant was stored.
        releaseAdmin(context)
        TamperMonitor.check(context)
        ProtectionSync.trigger(context)
        true
    }

    fun clearGrant(context: Context) {
        // Removing either field ends the grant: a missing until makes remaining negative and a
        // missing hash fails the comparison.
        prefs(context).edit().remove("until").remove("grant_session").apply()
    }
}
