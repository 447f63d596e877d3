/*
 * Builds what a restriction screen shows for one app from the restriction state at a given moment.
 * It works out the block reason, whether bedtime is on, the app's rule and today's usage. It then
 * picks one explanation in a fixed order: bedtime, then device limit, then routine, then time
 * limit, then category. When the device limit applies, the usage and limit come from the whole
 * device rather than from the app.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.components.RestrictionPresentation
import com.melrelia.messagingapp.utils.AppRestrictionState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

fun restrictionPresentation(
    name: String,
    pkg: String?,
    state: AppRestrictionState,
    now: Long = System.currentTimeMillis(),
): RestrictionPresentation {
    // Converts the timestamp to the device's default zone so the bedtime check and the usage date
    // both use local time.
    val zone = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
    val reason = pkg?.let { state.blockReason(it, now) }
    val bedtimeActive = state.bedtimeActive(zone.toLocalTime())
    val appRule = pkg?.let { state.appRules[it] }
    val usageMillis = when {
        // Usage stored under a date other than today counts as unknown, not as today's total.
        state.usageDate != zone.toLocalDate().toString() -> null
        pkg == null -> null
        else -> state.dailyUsageMillis[pkg]
    }
    val isDeviceLimit = reason == "device_limit"
    // Routine details are only looked up when the reason begins with routine_ and a package is
    // known.
    val routineVerdict = if (reason?.startsWith("routine_") == true && pkg != null) {
        state.routineVerdict(pkg, now)
    } else null
    // The routine's end time is formatted in the locale's short style and reused in the
    // explanation and the unlock line.
    val routineReopenTime = routineVerdict?.until?.toLocalTime()?.let {
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(it)
    }
    // Bedtime wins even when another reason also applies, so this branch order decides which
    // message is shown.
    val explanation = when {
        bedtimeActive -> "Your guardian's bedtime schedule is active. App allowances do not override bedtime."
        isDeviceLimit -> "Today's screen time on this phone has been used. Calls and emergency access still work."
        routineVerdict?.reason == "routine_block" ->
            "Your ${routineVerdict.routine} routine pauses ${routineVerdict.target}${routineReopenTime?.let { " until $it" }.orEmpty()}."
        routineVerdict?.reason == "routine_window" ->
            "${routineVerdict.target} is only available at set times in your ${routineVerdict.routine} routine." +
                (routineReopenTime?.let { " Next available at $it." } ?: " It isn't scheduled again today.")
        routineVerdict?.reason == "routine_allowance" ->
            "You've used today's ${routineVerdict.target} time in your ${routineVerdict.routine} routine."
        reason == "time_limit" ->
            "Today's allowance for $name has been used. You can ask your guardian to review it."
        reason == "category" -> "Your guardian has paused this app's category."
        else -> "Your guardian has paused access to $name."
    }
    // Milliseconds become minutes by integer division, so 119,999 ms shows as 1. Access counts as
    // granted only when there is a package and no block reason.
    return RestrictionPresentation(
        name = name,
        explanation = explanation,
        usedMinutes = (if (isDeviceLimit) state.deviceUsageMillis else usageMillis)?.div(60_000),
        limitMinutes = if (isDeviceLimit) state.deviceLimitMinutes else appRule?.dailyTimeLimitMinutes,
        reset = "Daily screen time resets at local midnight"
            .takeIf { reason == "time_limit" || isDeviceLimit },
        schedule =
            state.deviceRestrictions
                ?.takeIf { it.bedtime_start != null && it.bedtime_end != null }
                ?.let { "Bedtime · ${it.bedtime_start} – ${it.bedtime_end}" },
        unlock =
            if (bedtimeActive) {
                // During bedtime the unlock line names the bedtime end. Otherwise it names the
                // routine change time, and it is null when neither is known.
                state.deviceRestrictions?.bedtime_end?.let { value ->
                    "When bedtime ends at $value"
                }
            } else {
                routineReopenTime?.let { "Routine changes at $it" }
            },
        requestLabel = if (bedtimeActive) "Ask guardian to review downtime"
        else if (isDeviceLimit) "Ask guardian to review screen time" else "Ask guardian for 15 more minutes",
        accessGranted = pkg != null && reason == null,
        usageLabel = if (isDeviceLimit) "Today's screen time" else "Today's app time",
    )
}
