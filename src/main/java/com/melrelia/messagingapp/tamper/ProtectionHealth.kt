/*
 * Reports as a string whether the restrictions due right now are really enforced on this phone:
 * "not_required", "enforced", "unavailable", "unknown", or a surface name from
 * RestrictionEnforcer. It first decides whether a device lock or app limit is expected, then
 * checks permissions, the blocking service, the allowed surface and the lock screen in turn,
 * returning at the first that settles the result.
 */
package com.melrelia.messagingapp.tamper

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import com.melrelia.messagingapp.services.AppBlockerService
import com.melrelia.messagingapp.services.LockScreenService
import com.melrelia.messagingapp.services.RestrictionEnforcer
import com.melrelia.messagingapp.services.deviceLockDecision
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.DeviceCommandAcks
import com.melrelia.messagingapp.utils.SessionManager
import com.melrelia.messagingapp.utils.TrustedClock
import java.time.Instant
import java.time.ZoneId

/**
 * What the child's phone itself observes of its own protection: whether the
 * restrictions expected right now are actually being enforced.
 */
object ProtectionHealth {

    fun state(context: Context): String {
        // Without an owner or its stored state, the expectation cannot be computed, so the result
        // is "unknown" rather than "not_required".
        val owner = SessionManager.enforcementOwner(context) ?: return "unknown"
        val enforcementState = AppBlockManager.stateFor(owner) ?: return "unknown"
        val now = TrustedClock.now(context)

        val deviceLockedExpected = deviceLockDecision(enforcementState, now).locked
        // && binds tighter than ||. A limit is expected if bedtime is active with no routine lock
        // grant, or if the device limit is reached for the recorded usage date with no allowance
        // grant. A null usage date makes the second case false.
        val appLimitExpected =
            enforcementState.bedtimeActive(Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalTime()) &&
                enforcementState.routineLockGrant(now) == null ||
                enforcementState.deviceUsageDate?.let { enforcementState.deviceLimitReached(it) } == true &&
                enforcementState.deviceAllowanceGrant(now) == null

        val expectedByChild = deviceLockedExpected || appLimitExpected
        if (!expectedByChild) return "not_required"

        val report = DeviceCommandAcks.report(context)
        // Overlay is required, plus at least one of accessibility or usage access. For example,
        // overlay on, accessibility off and usage access on passes.
        if (!report.overlay_permission || !report.accessibility && !report.usage_access) {
            return "unavailable"
        }
        if (!AppBlockerService.enforcementRunning()) {
            val inActiveSession = context.getSystemService(PowerManager::class.java)!!.isInteractive &&
                !context.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked
            // A stopped service counts as "unavailable" while the screen is on and unlocked, or
            // when the service is not in the foreground. It is "unknown" only when the screen is
            // off or locked and the service is in the foreground.
            if (inActiveSession || !AppBlockerService.inForeground) return "unavailable"
            return "unknown"
        }
        // A non-null surface is returned as the state itself, before the lock-screen check is
        // reached.
        val allowedSurface = RestrictionEnforcer.allowedSurfaceFor(context)
        if (allowedSurface != null) {
            return allowedSurface
        }
        if (deviceLockedExpected && !LockScreenService.active) {
            return "unavailable"
        }
        return "enforced"
    }
}
