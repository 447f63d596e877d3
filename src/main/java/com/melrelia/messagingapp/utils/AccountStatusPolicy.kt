package com.melrelia.messagingapp.utils

import org.json.JSONObject

/**
 * Classifies HTTP responses and status-change payloads into account signals.
 * Anything not positively recognised is Inconclusive.
 */
object AccountStatusPolicy {

    /** Only a 401 status is itself the affirmative authentication answer. */
    fun fromHttp(code: Int, body: String?): AccountSignal = when (code) {
        401 -> AccountSignal.AuthenticationRejected
        // A 403 alone is not enough: the body's code must name a restriction, otherwise
        // Inconclusive.
        403 -> restrictionCode(body)?.let { AccountSignal.Restricted(it) } ?: AccountSignal.Inconclusive
        else -> AccountSignal.Inconclusive
    }

    /** Maps the `code` field of an error body to a restriction, if it names one. */
    fun restrictionCode(body: String?): BanManager.Restriction? =
        when (runCatching { JSONObject(body ?: "").optString("code") }.getOrNull()) {
            "ACCOUNT_BANNED" -> BanManager.Restriction.BANNED
            "ACCOUNT_SUSPENDED" -> BanManager.Restriction.SUSPENDED
            else -> null
        }

    fun fromStatusChange(data: JSONObject?): AccountSignal {
        if (data == null) return AccountSignal.Inconclusive
        // A missing status becomes empty; uppercasing makes the match case-insensitive.
        val status = data.optString("status", "").uppercase()
        // Null means the field is absent, which differs from an explicit false. Only false can
        // yield Active.
        val isBanned = if (data.has("is_banned")) data.optBoolean("is_banned") else null
        return when {
            // Checked first, so SUSPENDED wins even when is_banned is true.
            status == "SUSPENDED" -> AccountSignal.Restricted(BanManager.Restriction.SUSPENDED)
            status == "BANNED" || isBanned == true -> AccountSignal.Restricted(BanManager.Restriction.BANNED)
            isBanned == false && (status.isEmpty() || status == "ACTIVE") -> AccountSignal.Active
            else -> AccountSignal.Inconclusive
        }
    }

    /** Apply a signal under the confirmation rules. */
    fun apply(account: String?, signal: AccountSignal, source: String) {
        when (signal) {
            is AccountSignal.Restricted -> BanManager.confirmRestricted(account, signal.restriction, source)
            AccountSignal.Active -> BanManager.confirmActive(account, source)
            // A rejected credential changes no restriction state; only Restricted and Active are
            // confirmed.
            AccountSignal.AuthenticationRejected,
            AccountSignal.Inconclusive -> Unit
        }
    }
}
