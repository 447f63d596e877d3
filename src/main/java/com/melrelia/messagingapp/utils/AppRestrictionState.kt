package com.melrelia.messagingapp.utils

import com.melrelia.messagingapp.api.DeviceRestrictionsDto
import com.melrelia.messagingapp.extratime.ActiveGrant
import com.melrelia.messagingapp.local.AppRuleEntity
import com.melrelia.messagingapp.routines.RoutineSetDto
import com.melrelia.messagingapp.routines.RoutineVerdict
import com.melrelia.messagingapp.routines.allowanceGroups
import com.melrelia.messagingapp.routines.allowancePackages
import com.melrelia.messagingapp.routines.lockAt
import com.melrelia.messagingapp.routines.verdictFor
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

data class AppRestrictionState(
    val blockedPackages: Set<String> = emptySet(),
    val temporaryWhitelist: Map<String, Long> = emptyMap(),
    val deviceRestrictions: DeviceRestrictionsDto? = null,
    val appRules: Map<String, AppRuleEntity> = emptyMap(),
    val dailyUsageMillis: Map<String, Long> = emptyMap(),
    val usageDate: String? = null,
    // Device-level daily usage for the device-wide limit.
    val deviceUsageMillis: Long? = null,
    val deviceUsageDate: String? = null,
    val routines: RoutineSetDto? = null,
    // Extra-time grants.
    val grants: List<ActiveGrant> = emptyList(),
) {
    /**
     * When several grants match, the first one in list order wins.
     */
    private fun grant(scope: String, now: Long, m: (ActiveGrant) -> Boolean = { true }): ActiveGrant? =
        grants.firstOrNull { it.scope == scope && it.activeAt(now) && m(it) }

    fun appGrant(pkg: String, now: Long) = grant("app", now) { it.packageName == pkg }
    fun categoryGrant(categoryId: String?, now: Long) =
        categoryId?.let { cid -> grant("category", now) { it.categoryId.equals(cid, ignoreCase = true) } }

    fun routineGrant(pkg: String, now: Long) = grant("routine", now) {
        // Matches on the package or on the app's category, ignoring case; a grant without a
        // categoryId matches only by package.
        it.packageName == pkg || it.categoryId?.equals(appRules[pkg]?.categoryId, ignoreCase = true) == true
    }
    fun deviceAllowanceGrant(now: Long) = grant("device_allowance", now)
    fun routineLockGrant(now: Long) = grant("routine_lock", now)
    fun manualLockGrant(now: Long) = grant("manual_lock", now)
    fun activeGrants(now: Long) = grants.filter { it.activeAt(now) }

    /** Current date/time in the routine timezone (falls back to device timezone). */
    private fun routineTime(now: Long): LocalDateTime {
        // A timezone of "device" or one that ZoneId cannot parse falls back to the system default
        // zone.
        val tz = routines?.timezone?.takeIf { it != "device" }
        val zone = tz?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
    }

    /** The active routine verdict (if any) for [packageName]. */
    fun routineVerdict(packageName: String, now: Long = System.currentTimeMillis()): RoutineVerdict? {
        val set = routines ?: return null
        // The usage date is compared in the device zone, while routine times use the routine
        // timezone from routineTime, so the two can fall on different calendar days.
        val today = java.time.Instant.ofEpochMilli(now)
            .atZone(ZoneId.systemDefault()).toLocalDate().toString()
        return set.verdictFor(
            packageName,
            routineTime(now),
            { pkg -> appRules[pkg]?.categoryId },
            { action ->
                if (usageDate != today) {
                    // Usage recorded for another day gives no figure at all rather than zero
                    // minutes.
                    null
                } else {
                    val pkgs = if (action.target.type == "apps")
                        action.target.packages.orEmpty()
                    else
                        appRules.values.filter {
                            it.categoryId.equals(action.target.category_id, ignoreCase = true)
                        }.map { it.packageName }
                    when {
                        pkgs.isEmpty() -> null
                        // A partial sum would understate usage, so one missing package leaves the
                        // total unknown.
                        pkgs.any { it !in dailyUsageMillis.keys } -> null  // usage not known for every package
                        else -> pkgs.sumOf { dailyUsageMillis[it] ?: 0L } / 60_000L
                    }
                }
            },
        )
    }

    /** The active routine lock occurrence, if any. */
    fun routineLock(now: Long = System.currentTimeMillis()) =
        routines?.let { it.lockAt(routineTime(now)) }

    /** Packages allowed by the routines' allowance rules. */
    fun routineAllowancePackages(): Set<String> = routines?.let { set ->
        set.allowancePackages { id ->
            appRules.values.filter { it.categoryId.equals(id, ignoreCase = true) }
                .map { it.packageName }.toSet()
        }
    } ?: emptySet()

    /** Groups of packages allowed by the routines' allowance rules. */
    fun routineAllowanceGroups(): List<Set<String>> = routines?.let { set ->
        set.allowanceGroups { id ->
            appRules.values.filter { it.categoryId.equals(id, ignoreCase = true) }
                .map { it.packageName }.toSet()
        }
    } ?: emptyList()

    val deviceLimitMinutes: Int?
        get() = deviceRestrictions?.daily_screen_time_minutes?.takeIf { it > 0 }

    fun deviceLimitReached(today: String): Boolean {
        val limit = deviceLimitMinutes ?: return false
        // Usage recorded for a different date counts as nothing, so the limit is not reached.
        val used = deviceUsageMillis?.takeIf { deviceUsageDate == today } ?: return false
        // A 90 minute limit is reached once usage hits 5_400_000 ms.
        return used >= limit * 60_000L
    }

    fun bedtimeActive(time: LocalTime = LocalTime.now()) =
        isWithinBedtime(deviceRestrictions?.bedtime_start, deviceRestrictions?.bedtime_end, time)

    /**
     * Why [packageName] is currently blocked at [now], or null when it may run.
     * Checks bedtime, the device-wide daily limit, a temporary approval, the
     * category-level block, an individual block, the timed routines and a
     * per-app daily time limit, in that order; the first match is returned.
     *
     * With [countsTowardDevice] false the device-wide daily limit is skipped
     * while every other check still applies.
     */
    fun blockReason(
        packageName: String,
        now: Long = System.currentTimeMillis(),
        countsTowardDevice: Boolean = true,
    ): String? {
        // Dates and bedtime use the system default zone, not the routine timezone.
        val nowDate = java.time.Instant.ofEpochMilli(now)
            .atZone(ZoneId.systemDefault()).toLocalDate()
        val usageToday = usageDate == nowDate.toString()

        val localTime = java.time.Instant.ofEpochMilli(now)
            .atZone(ZoneId.systemDefault()).toLocalTime()
        // Bedtime yields only to a routine-lock grant, the device limit only to a device-allowance grant.
        if (bedtimeActive(localTime) && routineLockGrant(now) == null) return "bedtime"
        if (countsTowardDevice && deviceUsageDate != null
            && deviceLimitReached(deviceUsageDate) && deviceAllowanceGrant(now) == null
        ) return "device_limit"

        // A live temporary approval skips every remaining check.
        if ((temporaryWhitelist[packageName] ?: 0L) > now) return null

        val rule = appRules[packageName]
        val appOk = appGrant(packageName, now) != null
        val catOk = categoryGrant(rule?.categoryId, now) != null
        // Category block yields to an app or category grant, individual block to an app grant.
        if (rule != null && rule.categoryBlocked && !appOk && !catOk) return "category"
        val individual = packageName in blockedPackages || rule?.isBlocked == true
        if (individual && !appOk) return "individual"
        // A matching routine blocks unless a routine grant covers the app.
        routineVerdict(packageName, now)?.let { verdict ->
            if (routineGrant(packageName, now) == null) return verdict.reason
        }
        if (rule?.dailyTimeLimitMinutes != null) {
            // Usage from an earlier date counts as zero for today.
            val usedToday = if (usageToday) (dailyUsageMillis[packageName] ?: 0L) else 0L
            // A 30 minute limit blocks from 1_800_000 ms onward.
            if (usedToday >= rule.dailyTimeLimitMinutes * 60_000L && !appOk && !catOk) {
                return "time_limit"
            }
        }
        return null
    }

    /** Whether [packageName] is blocked at [now] (see [blockReason]). */
    fun isBlocked(packageName: String, now: Long = System.currentTimeMillis()): Boolean =
        blockReason(packageName, now) != null

    fun withRule(packageName: String, blocked: Boolean): AppRestrictionState {
        val blockedPackages = if (blocked) blockedPackages + packageName else blockedPackages - packageName
        // Any temporary approval is dropped, so the new block state applies at once.
        val temporaryWhitelist = temporaryWhitelist - packageName
        // Only an existing rule is updated; no rule is created for an unknown package.
        val appRules = appRules[packageName]?.let { current ->
            appRules + (packageName to current.copy(isBlocked = blocked))
        } ?: appRules
        return copy(
            blockedPackages = blockedPackages,
            temporaryWhitelist = temporaryWhitelist,
            appRules = appRules,
        )
    }

    fun withTemporaryApproval(packageName: String, until: Long): AppRestrictionState =
        copy(
            blockedPackages = if (packageName in appRules) blockedPackages else blockedPackages + packageName,
            temporaryWhitelist = temporaryWhitelist + (packageName to until),
        )
}
