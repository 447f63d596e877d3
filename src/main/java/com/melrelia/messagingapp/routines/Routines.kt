package com.melrelia.messagingapp.routines

import com.melrelia.messagingapp.vpn.WebFilterPolicy
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

// Routine evaluation. Times are local ("HH:MM") and repeat on the given weekdays
// (1 = Monday … 7 = Sunday).

/** Target types that filter the web channel. */
val WEB_TARGET_TYPES = setOf("website", "websites", "web_category", "web_categories")

/** True when this target filters the web channel ([WEB_TARGET_TYPES]). */
val RoutineTargetDto.isWeb: Boolean get() = type in WEB_TARGET_TYPES

/** Human-readable name for a target, as the parent described it. */
fun RoutineTargetDto.label(): String = when (type) {
    "category" -> name ?: "Category"
    "website" -> label?.takeIf { it.isNotBlank() } ?: domain ?: "Website"
    "websites" -> label?.takeIf { it.isNotBlank() } ?: domains.orEmpty().joinToString()
    "web_category", "web_categories" ->
        label?.takeIf { it.isNotBlank() }
            ?: (listOfNotNull(category_id) + categories.orEmpty())
                .joinToString { it.replace('_', ' ') }
    "device" -> "The phone"
    else -> label?.takeIf { it.isNotBlank() } ?: packages.orEmpty().joinToString()
}

/** Parses an "HH:MM" string; null on anything malformed. */
fun parseTime(value: String): LocalTime? = runCatching { LocalTime.parse(value) }.getOrNull()

/** The first enabled routine that covers [date] — first match only, never stacked. */
fun RoutineSetDto.routineFor(date: LocalDate): RoutineDto? =
    routines.firstOrNull { it.enabled && date.dayOfWeek.value in it.days }

data class Occurrence(
    val routine: RoutineDto,
    val action: RoutineActionDto,
    val start: LocalDateTime,
    val end: LocalDateTime,
) {
    /** Start-inclusive, end-exclusive: a window 08:00-12:00 covers 11:59 but not 12:00. */
    fun contains(at: LocalDateTime): Boolean = start <= at && at < end
}

/** Occurrences starting on [date] — the routine is attributed to the day it *begins*,
 * so one that crosses midnight keeps governing the early hours of the day after. */
fun RoutineSetDto.occurrencesOn(date: LocalDate): List<Occurrence> {
    // Only one routine applies per date, so the actions of other routines covering the same day
    // are ignored.
    val routine = routineFor(date) ?: return emptyList()
    return routine.actions.mapNotNull { action ->
        val start = parseTime(action.start) ?: return@mapNotNull null
        val end = parseTime(action.end) ?: return@mapNotNull null
        // validateRoutines rejects equal start and end, but a stored set may still hold one, so it
        // is skipped here.
        if (start == end) return@mapNotNull null // a zero-length window governs nothing
        val startAt = date.atTime(start)
        // An end at or before its start means the window runs into the next day.
        val endAt = if (end.isAfter(start)) date.atTime(end) else date.plusDays(1).atTime(end)
        Occurrence(routine, action, startAt, endAt)
    }
}

/** Every occurrence that could govern [at]: those starting today and those that
 * started yesterday and end today (e.g. a window from 22:00 to 07:00). */
fun RoutineSetDto.relevantAt(at: LocalDateTime): List<Occurrence> {
    val today = occurrencesOn(at.toLocalDate())
    val yesterday = occurrencesOn(at.toLocalDate().minusDays(1))
        .filter { it.end.toLocalDate() == at.toLocalDate() } // only the part running past midnight
    return today + yesterday
}

/** The lock-the-phone occurrence governing [at], if the phone is locked now. */
fun RoutineSetDto.lockAt(at: LocalDateTime): Occurrence? =
    relevantAt(at).filter { it.action.kind == "lock" && it.contains(at) }
        .maxByOrNull { it.end }

/**
 * The verdict when routines govern [pkg] at [at], or null when no routine restricts
 * this app now.
 *
 * An active block wins. Otherwise, allow events for the app decide: outside every
 * allow window the app is restricted until the next one starts; inside one, an allow
 * without an allowance is unlimited, and with an allowance it is restricted only once
 * [usedMinutes] reports the allowance used up for every active window.
 */
fun RoutineSetDto.verdictFor(
    pkg: String,
    at: LocalDateTime,
    categoryOf: (String) -> String?,
    usedMinutes: (RoutineActionDto) -> Long?,
): RoutineVerdict? {
    // Whether an action governs this app: an "apps" target lists its package, a
    // "category" target names one resolved via [categoryOf].
    fun matches(action: RoutineActionDto): Boolean {
        val target = action.target
        return when {
            target.type == "apps" -> pkg in target.packages.orEmpty()
            // A category target without a category_id matches nothing. Categories compare
            // case-insensitively.
            target.type == "category" && target.category_id != null ->
                categoryOf(pkg)?.equals(target.category_id, ignoreCase = true) == true
            else -> false
        }
    }

    val mine = relevantAt(at)
        // A lock governs the whole phone through its own occurrence.
        .filter { it.action.kind != "lock" }
        .filter { matches(it.action) }

    // A paused window is authoritative: no other overlapping event can reopen it.
    val block = mine.filter { it.action.kind == "block" && it.contains(at) }
        .maxByOrNull { it.end }
    if (block != null) {
        return RoutineVerdict(
            "routine_block",
            block.routine.name,
            block.action.target.label(),
            block.end,
        )
    }

    val allows = mine.filter {
        // Today's allow windows are kept even when past or upcoming, so the next start can be
        // reported. Yesterday's windows count only while they still cover [at].
        it.action.kind == "allow" && (it.start.toLocalDate() == at.toLocalDate() || it.contains(at))
    }
    // No allow rule for this app means routines leave it unrestricted.
    if (allows.isEmpty()) return null // no routine rule for this app

    val active = allows.filter { it.contains(at) }
    if (active.isEmpty()) {
        // Outside every allowed window: restricted until the next one starts.
        val next = allows.filter { it.start.isAfter(at) }.minByOrNull { it.start }
        // The label comes from the first allow, which is today's first in routine order.
        val target = allows.first()
        return RoutineVerdict(
            "routine_window",
            target.routine.name,
            target.action.target.label(),
            next?.start,
        )
    }
    for (allow in active) {
        // Any one covering window with remaining or unlimited time is enough to allow the app. A
        // null usage counts as not used up.
        val cap = allow.action.allowance_minutes ?: return null // no allowance → allowed
        val used = usedMinutes(allow.action)
        if (used == null || used < cap) return null // within allowance → allowed
    }
    // Every covering allowance is spent.
    val allow = active.first()
    // A spent allowance carries no end time.
    return RoutineVerdict(
        "routine_allowance",
        allow.routine.name,
        allow.action.target.label(),
        null,
    )
}

/**
 * Each screen-time allowance as a set of app packages. Packages in one set share a
 * budget — a category allowance, or the apps of one allow event — so they are counted
 * together.
 */
fun RoutineSetDto.allowanceGroups(categoryPackages: (String) -> Set<String>?): List<Set<String>> =
    routines.filter { it.enabled }.flatMap { it.actions }
        .filter { it.kind == "allow" && it.allowance_minutes != null }
        .map { action ->
            when {
                action.target.type == "apps" -> action.target.packages.orEmpty().toSet()
                // A category that resolves to null or to no packages yields an empty group, which
                // the filter below drops. distinct merges identical sets into one pool.
                action.target.type == "category" ->
                    action.target.category_id?.let { categoryPackages(it) } ?: emptySet()
                else -> emptySet()
            }
        }
        .filter { it.isNotEmpty() }
        .distinct()

/** Union of the packages inside [allowanceGroups] — for callers that ask
 * "which apps carry an allowance" without needing the per-pool split. */
fun RoutineSetDto.allowancePackages(categoryPackages: (String) -> Set<String>?): Set<String> =
    allowanceGroups(categoryPackages).flatten().toSet()

/** The next time the set's state changes after [at], with a short label for
 * countdowns (e.g. "Phone unlocks", "YouTube pause ends"). */
fun RoutineSetDto.nextChange(at: LocalDateTime): Pair<LocalDateTime, String>? =
    // Yesterday through two days ahead, so windows crossing midnight are covered.
    generateSequence(at.toLocalDate().minusDays(1)) { it.plusDays(1) }
        .take(4)
        .flatMap { occurrencesOn(it).asSequence() }
        .flatMap { occurrence ->
            val name = occurrence.action.target.label()
            val isLock = occurrence.action.kind == "lock"
            // Among changes at the same instant, a lock sorts first (0), then window starts (1),
            // then window ends (2).
            sequenceOf(
                Triple(
                    occurrence.start,
                    if (isLock) 0 else 1,
                    when (occurrence.action.kind) {
                        "lock" -> "Phone locks"
                        "block" -> "$name paused"
                        else -> "$name available"
                    },
                ),
                Triple(
                    occurrence.end,
                    if (isLock) 0 else 2,
                    when (occurrence.action.kind) {
                        "lock" -> "Phone unlocks"
                        "block" -> "$name pause ends"
                        else -> "$name window ends"
                    },
                ),
            )
        }
        .filter { it.first.isAfter(at) }
        .minWithOrNull(compareBy({ it.first }, { it.second }))
        ?.let { it.first to it.third }

/**
 * Maps 1 → "Monday" … 7 → "Sunday".
 */
private val DAY_NAMES = DayOfWeek.entries.associate {
    it.value to it.name.lowercase().replaceFirstChar(Char::titlecase)
}

/**
 * The parent-facing preview: what governs [at], as plain words
 * (e.g. YouTube: Allowed (up to 30 min)). The phone first, then one entry per
 * target of today's routine.
 */
fun RoutineSetDto.previewAt(at: LocalDateTime): List<Pair<String, String>> {
    val routine = routineFor(at.toLocalDate()) ?: return listOfNotNull(
        lockAt(at)?.let { "The phone" to "Locked by routine" },
        "Routine" to "No routine today",
    )
    val relevant = relevantAt(at)
    val rows = mutableListOf<Pair<String, String>>()
    // The phone row uses relevantAt, so yesterday's overnight lock still shows as locked this
    // morning.
    rows += "The phone" to
        if (relevant.any { it.action.kind == "lock" && it.contains(at) }) "Locked by routine" else "Unlocked"

    val targets = routine.actions.filter { it.kind != "lock" }
        .map { it.target }
        .distinctBy {
            it.type + (it.category_id ?: it.packages?.joinToString()) +
                it.domain + it.domains?.joinToString() + it.categories?.joinToString()
        }
    for (target in targets) {
        val forTarget = relevant.filter { it.action.target == target }
        val state = when {
            // A block outranks an allow, matching verdictFor.
            forTarget.any { it.action.kind == "block" && it.contains(at) } -> "Paused"
            forTarget.any { it.action.kind == "allow" && it.contains(at) } -> {
                val allow = forTarget.first { it.action.kind == "allow" && it.contains(at) }
                allow.action.allowance_minutes?.let { "Allowed (up to $it min)" } ?: "Allowed"
            }
            // An allow exists for this target today, but none covers [at].
            forTarget.any {
                it.action.kind == "allow" && (it.start.toLocalDate() == at.toLocalDate() || it.contains(at))
            } -> "Paused (outside allowed time)"
            else -> "No routine rule now"
        }
        rows += target.label() to state
    }
    return rows
}

/**
 * Reject routine sets that are ambiguous about what the device may do. The invariant:
 * for any time, one target can't be both blocked and allowed.
 * Returns human-readable problems; empty means the set is valid.
 *
 * [categoryPackages] resolves a category target to its app packages.
 */
fun validateRoutines(
    set: RoutineSetDto,
    categoryPackages: (String) -> Set<String> = { emptySet() },
): List<String> {
    // An action's occupied time as per-day minute ranges, split at midnight when the
    // window wraps into the next day.
    fun RoutineActionDto.segments(): List<IntRange> {
        // Minute of the day, e.g. 07:30 → 450.
        val start = parseTime(this.start)?.toSecondOfDay()?.div(60) ?: return emptyList()
        val end = parseTime(this.end)?.toSecondOfDay()?.div(60) ?: return emptyList()
        return when {
            start < end -> listOf(start until end)
            else -> listOf(start until 1440, 0 until end) // wraps midnight; end == start wraps fully
        }
    }

    fun RoutineActionDto.overlaps(other: RoutineActionDto): Boolean =
        segments().any { a -> other.segments().any { b -> a.first < b.last + 1 && b.first < a.last + 1 } }

    fun RoutineTargetDto.appPackages(): Set<String> = when (type) {
        "apps" -> packages.orEmpty().toSet()
        "category" -> category_id?.let { categoryPackages(it) } ?: emptySet()
        else -> emptySet()
    }

    // Returns 0 on a malformed time. It is only used after malformed times have been reported and
    // returned.
    fun String.minute(): Int = parseTime(this)?.toSecondOfDay()?.div(60) ?: 0

    val problems = mutableListOf<String>()

    // Only enabled routines claim days; disabled ones may share days freely.
    val firstDayOwner = mutableMapOf<Int, String>()
    for (routine in set.routines) {
        if (routine.name.isBlank()) problems += "Give every routine a name."
        if (routine.days.isEmpty()) problems += "\"${routine.name}\" needs at least one day."
        if (routine.enabled) {
            for (day in routine.days) {
                val existing = firstDayOwner[day]
                if (existing != null) {
                    problems += "${DAY_NAMES[day]} is in both \"$existing\" and \"${routine.name}\". Each day can follow one routine."
                } else {
                    firstDayOwner[day] = routine.name
                }
            }
        }
        for (action in routine.actions) {
            if (parseTime(action.start) == null || parseTime(action.end) == null) {
                problems += "Use times like 07:30 in \"${routine.name}\"."
            } else if (action.start == action.end) {
                problems += "${action.target.label()}: start and end times must be different."
            }
            // A lock governs the whole phone and needs no apps; other app actions
            // must name at least one.
            if (action.kind != "lock" && action.target.type == "apps") {
                if (action.target.packages.isNullOrEmpty()) {
                    problems += "Choose at least one app."
                }
            }
            action.allowance_minutes?.let { minutes ->
                if (action.kind != "allow" || minutes !in 1..1440) {
                    problems += "${action.target.label()}: an allowance (1–1440 min) only applies to an \"allow\" event."
                }
            }
        }

        // Within one routine: a block and an allow over overlapping times that cover
        // the same category or share apps.
        val blocks = routine.actions.filter { it.kind == "block" }
        val allowsActions = routine.actions.filter { it.kind == "allow" }
        for (block in blocks) for (allow in allowsActions) {
            if (!allow.overlaps(block)) continue
            // Two category targets count as the same when they are equal even if
            // [categoryPackages] resolves nothing. App targets compare by shared packages instead.
            val sameTarget = allow.target.type == "category" && block.target == allow.target
            val shared = block.target.appPackages().intersect(allow.target.appPackages())
            if (sameTarget || shared.isNotEmpty()) {
                problems += "${block.target.label()} is blocked ${block.start}–${block.end}, " +
                    "but another event allows ${if (sameTarget) "it" else shared.first()} " +
                    "${allow.start}–${allow.end}. Change the times so they don't overlap, or remove one event."
            }
        }
    }
    // The cross-routine pass assumes parsable times and one routine per day, so it runs only once
    // the set has no per-routine errors.
    if (problems.isNotEmpty()) return problems.distinct() // fix per-routine errors first

    // Across routines: a routine that runs past midnight governs the early hours of
    // the NEXT day too, so its overnight events must not contradict the next day's
    // routine.
    val byDay = mutableMapOf<Int, RoutineDto>() // first routine wins, like routineFor
    for (routine in set.routines.filter { it.enabled }) {
        for (day in routine.days) byDay.putIfAbsent(day, routine)
    }
    for ((day, routine) in byDay) {
        // ISO weekdays run 1..7, so this maps 7 (Sunday) to 1 (Monday) and any other day d to d +
        // 1.
        val next = byDay[(day % 7) + 1] ?: continue // Sunday wraps to Monday
        // The per-routine overlap check already compares a routine's wrapped segments against its
        // own actions.
        if (next.id == routine.id) continue
        // A start at or after its end marks a window that wraps past midnight, e.g. 22:00–07:00
        // gives 1320 >= 420. Times here always parse, because unparsable ones returned at the
        // early exit above.
        for (spill in routine.actions.filter {
            it.kind != "lock" && it.start.minute() >= it.end.minute()
        }) {
            for (tomorrow in next.actions.filter {
                // Only opposite kinds can contradict each other; two blocks or two allows over the
                // same target never make it both blocked and allowed.
                it.kind != "lock" && it.kind != spill.kind
            }) {
                // The overnight part runs from 00:00 to spill.end on the next day, so a next-day
                // event collides when it starts before that end and shares a category or an app.
                val collides = tomorrow.start.minute() < spill.end.minute() &&
                    (
                        (spill.target.type == "category" && tomorrow.target.type == "category" &&
                            spill.target.category_id == tomorrow.target.category_id) ||
                            spill.target.appPackages().intersect(tomorrow.target.appPackages()).isNotEmpty()
                        )
                if (collides) {
                    val blockedSide = if (spill.kind == "block") spill else tomorrow
                    problems += "\"${routine.name}\" runs overnight from ${DAY_NAMES[day]} ${spill.start} to ${spill.end}, " +
                        "which overlaps \"${next.name}\" on ${DAY_NAMES[(day % 7) + 1]} " +
                        "(${tomorrow.start}–${tomorrow.end}). ${blockedSide.target.label()} would be both blocked and allowed. " +
                        "Change the times so they don't overlap."
                }
            }
        }
    }
    return problems.distinct()
}

/**
 * The web-filter target domains, normalized through [WebFilterPolicy.validateDomain];
 * a domain it rejects is kept trimmed, lowercased and without a leading "*.".
 */
fun RoutineTargetDto.webDomains(): Set<String> =
    listOfNotNull(domain)
        .plus(domains.orEmpty())
        .map {
            // A domain that validateDomain rejects is kept after a lighter normalization rather
            // than dropped.
            WebFilterPolicy.validateDomain(it).getOrNull()
                ?: it.lowercase().trim().removePrefix("*.")
        }
        .toSet()

/** The web-filter target categories (`category_id` of a web category target plus the
 * `categories` list), normalized (`social` → `social_media`, `unknown` → `uncategorized`)
 * so differently-spelled but identical targets compare equal. */
fun RoutineTargetDto.webCategories(): Set<String> =
    listOfNotNull(category_id.takeIf { type.startsWith("web_categor") })
        .plus(categories.orEmpty())
        .map {
            // Aliases map onto one spelling so equivalent targets compare equal.
            when (it) {
                "social" -> "social_media"
                "unknown" -> "uncategorized"
                else -> it
            }
        }
        .toSet()

/** The routine verdict for a web request at [at], or null when no routine restricts it. */
fun RoutineSetDto.webVerdictFor(
    matchesDomain: (Set<String>) -> Boolean,
    category: String?,
    at: LocalDateTime,
): RoutineVerdict? {
    fun matches(action: RoutineActionDto): Boolean =
        action.target.isWeb &&
            (matchesDomain(action.target.webDomains()) || (category != null && category in action.target.webCategories()))

    val mine = relevantAt(at)
        .filter { it.action.kind != "lock" && matches(it.action) }

    // The block that ends last decides when the site opens again.
    mine.filter { it.action.kind == "block" && it.contains(at) }
        .maxByOrNull { it.end }
        ?.let { block ->
            return RoutineVerdict("routine_block", block.routine.name, block.action.target.label(), block.end)
        }

    val allows = mine.filter {
        it.action.kind == "allow" && (it.start.toLocalDate() == at.toLocalDate() || it.contains(at))
    }
    if (allows.isEmpty()) return null

    // Web windows carry no allowance check: being inside any allow window is enough.
    if (allows.any { it.contains(at) }) return null

    // Outside every allowed window: restricted until the next one starts.
    val next = allows.filter { it.start.isAfter(at) }.minByOrNull { it.start }
    val allow = allows.first()
    return RoutineVerdict(
        "routine_window",
        allow.routine.name,
        allow.action.target.label(),
        next?.start,
    )
}
