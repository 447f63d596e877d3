/*
 * Stores each owner's protection policy as JSON in private preferences, keyed by owner id, and
 * builds a protection report. install, the only writer here, runs under the SessionManager lock
 * and bumps updates after each real change so readers can reload.
 */
package com.melrelia.messagingapp.tamper

import android.content.Context

import com.melrelia.messagingapp.services.AppBlockerService
import com.melrelia.messagingapp.session.Supervision
import com.melrelia.messagingapp.utils.DeviceCommandAcks
import com.melrelia.messagingapp.utils.SessionManager
import com.google.gson.Gson

import kotlinx.coroutines.flow.MutableStateFlow

object ProtectionPolicyStore {
    private const val PREFS = "tamper_protection"
    private val gson = Gson()
    /**
     * Counter whose changes signal a stored policy change; read the policy itself through policy.
     */
    val updates = MutableStateFlow(0L)

    /**
     * Null when there is no owner, no stored entry, or JSON that fails to parse.
     */
    fun policy(context: Context, owner: String? = SessionManager.enforcementOwner(context)): ProtectionPolicy? {
        if (owner == null) return null
        return runCatching {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("policy:$owner", null)
            gson.fromJson(raw, ProtectionPolicy::class.java)
        }.getOrNull()
    }

    /**
     * Stored version 5: versions 5 and 6 pass, 4 returns false; with nothing stored the floor is
     * -1, so version 0 passes.
     */
    internal fun install(context: Context, owner: String, policy: ProtectionPolicy): Boolean = synchronized(SessionManager) {
        val current = policy(context, owner)
        // Only the signed-in owner's policy is accepted, and never an older version than the stored one.
        if (SessionManager.getUserId(context) != owner || policy.version < (current?.version ?: -1L)) return false
        // An equal policy skips the write and leaves updates unchanged, yet still returns true.
        if (current != policy) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("policy:$owner", gson.toJson(policy)).commit()
            updates.value += 1
        }
        true
    }

    fun observed(context: Context): ProtectionReport {
        // No owner or no stored policy reports version 0, disabled.
        val policy = policy(context) ?: ProtectionPolicy()
        val acknowledgements = DeviceCommandAcks.report(context)
        return ProtectionReport(
            policy_version = policy.version,
            policy_enabled = policy.enabled,
            admin_active = TamperProtection.adminActiveFor(context),
            overlay_permission = acknowledgements.overlay_permission,
            usage_access = acknowledgements.usage_access,
            accessibility = acknowledgements.accessibility,
            enforcement_running = AppBlockerService.inForeground,
            modification_granted = TamperProtection.hasGrant(context),
            supervised = Supervision.isSupervised(context, SessionManager.enforcementOwner(context) ?: ""),
            restriction_state = ProtectionHealth.state(context)
        )
    }
}
