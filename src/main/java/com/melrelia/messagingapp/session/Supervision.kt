/*
 * Builds a list of reason tags showing that a user is supervised by reading that user's
 * enforcement preferences, a shared web-rules store, the protection policy and a per-user flag.
 * Each check runs on its own and appends its tag in a fixed order, and missing or unreadable JSON
 * counts as no signal. isSupervised only tests whether that list is non-empty.
 */
package com.melrelia.messagingapp.session

import android.content.Context
import com.melrelia.messagingapp.tamper.ProtectionPolicyStore
import org.json.JSONObject

/** Collects the stored signals that show a user is under family supervision. */
object Supervision {
    /** Returns the reasons for which the user counts as supervised; empty when there are none. */
    fun evidence(context: Context, userId: String): List<String> {
        val reasons = mutableListOf<String>()
        val enforcement = context.getSharedPreferences("famsafe_app_blocks_$userId", Context.MODE_PRIVATE)
        if ((enforcement.getStringSet("blocked_packages", emptySet()) ?: emptySet()).isNotEmpty()) {
            reasons += "app_blocks"
        }
        if (enforcement.getBoolean("managed_restrictive", false)) {
            reasons += "app_rules"
        }

        // runCatching turns both a missing key and malformed JSON into null, so this check is
        // skipped instead of throwing.
        val device = runCatching {
            JSONObject(enforcement.getString("device_restrictions", null) ?: return@runCatching null)
        }.getOrNull()
        // isNull is true for an absent key, so a present screen-time value counts even when it is
        // 0. The "null" comparisons skip JSON nulls, which optString returns as that text.
        if (
            device != null &&
            (
                !device.isNull("daily_screen_time_minutes") ||
                    device.optBoolean("is_manually_locked") ||
                    device.optString("bedtime_start").let { it.isNotBlank() && it != "null" } ||
                    device.optString("guardian_id").let { it.isNotBlank() && it != "null" }
                )
        ) {
            reasons += "device_restrictions"
        }

        val routines = runCatching {
            JSONObject(enforcement.getString("routines", null) ?: return@runCatching null)
        }.getOrNull()
        if ((routines?.optJSONArray("routines")?.length() ?: 0) > 0) reasons += "routines"

        val web = runCatching {
            JSONObject(
                context.getSharedPreferences("famsafe_web_rules", Context.MODE_PRIVATE)
                    .getString("rules", null) ?: return@runCatching null,
            )
        }.getOrNull()
        // The web rules live in one store shared by all users, so they count only when child_id
        // matches this user, ignoring case.
        if (web != null && web.optString("child_id").equals(userId, ignoreCase = true)) {
            val hasRules =
                web.optBoolean("enabled") ||
                    (web.optJSONArray("blocked_domains")?.length() ?: 0) > 0 ||
                    (web.optJSONArray("blocked_categories")?.length() ?: 0) > 0
            if (hasRules) reasons += "website_rules"
        }

        // A stored policy that is disabled adds no reason.
        ProtectionPolicyStore.policy(context, userId)?.takeIf { it.enabled }?.let {
            reasons += "tamper_protection"
        }
        if (
            context.getSharedPreferences("tamper_protection", Context.MODE_PRIVATE)
                .getBoolean("supervised:$userId", false)
        ) {
            reasons += "family_supervision"
        }
        return reasons
    }

    fun isSupervised(context: Context, userId: String): Boolean = evidence(context, userId).isNotEmpty()
}
