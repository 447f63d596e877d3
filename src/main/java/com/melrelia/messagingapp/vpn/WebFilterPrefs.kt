package com.melrelia.messagingapp.vpn

import android.content.Context
import android.content.SharedPreferences
import com.melrelia.messagingapp.utils.SessionManager

/**
 * Non-secret web-filter flags, kept in plain SharedPreferences.
 */
object WebFilterPrefs {
    private const val NAME = "famsafe_web_filter_vpn"

    private fun sp(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** Whether the VPN consent dialog has already been answered. */
    fun consentKnown(c: Context): Boolean = sp(c).getBoolean("consent", false)
    fun setConsentKnown(c: Context, v: Boolean) = sp(c).edit().putBoolean("consent", v).apply()

    /**
     * Returns 0 when no revocation has been stored.
     */
    fun revokedAt(c: Context): Long = sp(c).getLong("revoked_at", 0L)
    fun setRevokedAt(c: Context, v: Long) = sp(c).edit().putLong("revoked_at", v).apply()

    /**
     * Whether the tunnel is wanted. Owner-scoped: the flag only counts when it
     * was set for the current enforcement owner.
     */
    fun wanted(c: Context): Boolean {
        val owner = SessionManager.enforcementOwner(c) ?: return false
        // With no enforcement owner, the tunnel is never wanted. Owners are compared
        // case-insensitively.
        return sp(c).getBoolean("wanted", false) && sp(c).getString("wanted_owner", null).equals(owner, ignoreCase = true)
    }

    /**
     * The flag and its owner are written in one synchronous edit, so they change together. The
     * result reports whether the write succeeded.
     */
    fun setWanted(c: Context, owner: String, v: Boolean): Boolean =
        sp(c).edit().putBoolean("wanted", v).putString("wanted_owner", owner).commit()

    /** Removes the wanted flag together with its owner. */
    fun clearWanted(c: Context): Boolean =
        sp(c).edit().remove("wanted").remove("wanted_owner").commit()
}
