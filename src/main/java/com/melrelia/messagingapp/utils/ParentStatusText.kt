/*
 * Turns device command and usage-report data into short display texts. Each command state string
 * maps to a message and a StatusTone. Helper functions choose the applied disclaimer and format
 * minutes, report age and the daily time summary.
 */
package com.melrelia.messagingapp.utils

import com.melrelia.messagingapp.api.DeviceCommandDto
import com.melrelia.messagingapp.api.UsageReportResponse
import java.text.DateFormat
import java.util.Date

const val APPLIED_IS_HISTORICAL =
    "Applied means the phone confirmed this change at that time. " +
        "It is not a continuous guarantee: protection can stop later if permissions change or FamSafe is stopped or removed. " +
        "Check Protection alerts for the current state."

/**
 * Formats only the locale's short time of day, so older timestamps lose their date.
 */
private fun clock(millis: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(millis))

/**
 * A null command and a null state both read as nothing sent, and unknown states fall to the else
 * branch. A delivered command with enforcement_unavailable shows as pending, not applying.
 */
fun commandStatusText(command: DeviceCommandDto?): Pair<String, StatusTone> = when (command?.state) {
    null -> "No changes sent yet" to StatusTone.Neutral
    "requested" -> "Sent · waiting for the phone to confirm" to StatusTone.Waiting
    "queued" -> "Queued · not yet confirmed by the phone" to StatusTone.Waiting
    "delivered" -> (
        if (command.failure_code == "enforcement_unavailable")
            "Pending · waiting for device enforcement"
        else
            "Phone received it · applying…"
        ) to StatusTone.Waiting
    "applied" -> "Applied on the phone${command.applied_at?.let { " at ${clock(it)}" } ?: ""}" to StatusTone.Good
    "failed" -> when (command.failure_code) {
        "overlay_permission_missing" -> "Not applied: FamSafe needs \"Display over other apps\" on the phone"
        "usage_access_missing" -> "Not applied: FamSafe needs Usage access on the phone"
        "enforcement_unavailable" -> "Not applied: the restriction service is not ready on the phone"
        else -> "The phone couldn't apply this change"
    } to StatusTone.Problem
    "superseded" -> "Replaced by a newer change" to StatusTone.Neutral
    "expired" -> "Not confirmed by the phone within 24 hours" to StatusTone.Problem
    else -> "Status unavailable" to StatusTone.Neutral
}

/**
 * Gives the disclaimer when the current command is applied or any last applied command is passed,
 * otherwise null.
 */
fun commandStatusNote(
    command: DeviceCommandDto?,
    lastApplied: DeviceCommandDto? = null
): String? = if (command?.state == "applied" || lastApplied != null) APPLIED_IS_HISTORICAL else null

/**
 * True when there is no command or the command has reached a final state
 * (applied, failed, superseded or expired).
 */
fun commandIsSettled(command: DeviceCommandDto?): Boolean = command == null ||
    command.state in setOf("applied", "failed", "superseded", "expired")

/**
 * For example, 135 gives "2 h 15 min", 60 gives "1 h 0 min", and values under 60 stay in minutes.
 */
fun minutesText(minutes: Int): String =
    if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"

/**
 * Ages under two minutes read as just now, and a future lastSyncAt does too. Under an hour, 150000
 * ms reads as 2 min ago; anything older shows the clock time.
 */
fun syncText(lastSyncAt: Long?, now: Long = System.currentTimeMillis()): String {
    if (lastSyncAt == null) return "No usage report from this phone yet"
    val age = now - lastSyncAt
    if (age < 120_000L) return "Last report from the phone: just now"
    if (age < 3_600_000L) return "Last report from the phone: ${age / 60_000} min ago"
    return "Last report from the phone: ${clock(lastSyncAt)}"
}

fun deviceTimeSummary(report: UsageReportResponse): DeviceTimeSummary {
    val phoneTotal = report.device.today_minutes
    // Falls back to the sum of the per-app rows when the phone omits its own total.
    val appsTotal = report.apps.sumOf { it.today_minutes }.takeIf { report.apps.isNotEmpty() }
    // measured is true only when the phone sent its own total. With no total and no app rows,
    // todayMinutes is null.
    return DeviceTimeSummary(
        todayMinutes = phoneTotal ?: appsTotal,
        limitMinutes = report.device.daily_limit_minutes,
        remainingMinutes = report.device.remaining_minutes,
        measured = phoneTotal != null
    )
}
