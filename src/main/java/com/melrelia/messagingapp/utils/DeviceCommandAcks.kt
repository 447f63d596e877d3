/*
 * Turns a device's CommandReport into an ack state and failure code for restriction and routine
 * commands, and decides whether the latest server command may still be applied. In each evaluator
 * the checks run in a fixed order, so the first unmet requirement sets the failure code.
 * settledCommandAck builds on evaluateCommand and reports pending enforcement as delivered.
 */
package com.melrelia.messagingapp.utils

import com.melrelia.messagingapp.api.DeviceCommandDto
import com.melrelia.messagingapp.api.DeviceRestrictionsDto
import com.melrelia.messagingapp.routines.RoutineDesiredDto

internal fun evaluateCommand(
    desired: DeviceRestrictionsDto,
    report: CommandReport,
): Pair<String, String?> {
    // A null or zero limit means no screen-time rule.
    val screenTime = (desired.daily_screen_time_minutes ?: 0) > 0
    // Bedtime counts only when both ends are non-blank.
    val bedtime = !desired.bedtime_start.isNullOrBlank() && !desired.bedtime_end.isNullOrBlank()
    return when {
        desired.is_manually_locked && !report.overlay_permission ->
            "failed" to "overlay_permission_missing"
        // Any mismatch fails, including an unlock request while the lock is still active.
        desired.is_manually_locked != report.lock_active ->
            "failed" to "apply_failed"
        screenTime && !report.usage_access ->
            "failed" to "usage_access_missing"
        // Bedtime can be enforced through either usage access or accessibility.
        bedtime && !report.usage_access && !report.accessibility ->
            "failed" to "enforcement_unavailable"
        (screenTime || bedtime) && !report.overlay_permission ->
            "failed" to "overlay_permission_missing"
        (screenTime || bedtime) && !report.enforcement_running ->
            "failed" to "enforcement_unavailable"
        else -> "applied" to null
    }
}

internal fun settledCommandAck(
    desired: DeviceRestrictionsDto,
    report: CommandReport,
): Pair<String, String?> {
    val evaluated = evaluateCommand(desired, report)
    // Unavailable enforcement (such as a bedtime plan without usage access or accessibility), or a
    // manual lock that is not active yet, is reported as delivered.
    if (evaluated.second == "enforcement_unavailable") {
        return "delivered" to "enforcement_unavailable"
    }
    // Example: a lock is requested, overlay is granted, but the lock is not active yet;
    // evaluateCommand gives apply_failed, while this returns delivered.
    return if (
        desired.is_manually_locked &&
        report.overlay_permission &&
        !report.lock_active
    ) {
        "delivered" to "enforcement_unavailable"
    } else {
        evaluated
    }
}

/**
 * A failed command stays eligible only with the enforcement_unavailable code, which
 * settledCommandAck never sends; expires_at must be strictly after now.
 */
internal fun commandEligibleForApply(
    expectedId: String?,
    latest: DeviceCommandDto,
    now: Long,
): Boolean = (expectedId == null || expectedId == latest.id) &&
    (
        latest.state in setOf("requested", "queued", "delivered", "applied") ||
            (
                latest.state == "failed" &&
                    latest.failure_code == "enforcement_unavailable"
                )
        ) &&
    latest.expires_at != null &&
    latest.expires_at > now &&
    latest.desired != null

internal fun evaluateRoutineCommand(
    desired: RoutineDesiredDto,
    report: CommandReport,
): Pair<String, String?> = when {
    // A report for another routine version fails before any permission is checked.
    report.routine_version != desired.routine_version ->
        "failed" to "apply_failed"

    desired.needs_overlay && !report.overlay_permission ->
        "failed" to "overlay_permission_missing"

    desired.needs_usage && !report.usage_access ->
        "failed" to "usage_access_missing"

    desired.needs_foreground &&
        !report.usage_access &&
        !report.accessibility ->
        "failed" to "enforcement_unavailable"

    // Unlike evaluateCommand, enforcement must be running for every routine, even one with no
    // needs flags set.
    !report.enforcement_running ->
        "failed" to "enforcement_unavailable"

    else ->
        "applied" to null
}
