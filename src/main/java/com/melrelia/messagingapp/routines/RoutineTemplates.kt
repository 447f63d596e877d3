package com.melrelia.messagingapp.routines

import java.util.UUID

/**
 * Starter routine *templates*.
 */
private fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(16)

/**
 * Targets the whole device. Templates pass windows whose end is earlier than start, e.g. 21:00 to
 * 06:30.
 */
private fun lock(start: String, end: String) = RoutineActionDto(
    id = newId(), kind = "lock", target = RoutineTargetDto(type = "device"), start = start, end = end
)

private fun cat(id: String, name: String) = RoutineTargetDto(type = "category", category_id = id, name = name)

/**
 * Build a starter routine for [kind] using the child's category ids/names
 * (pass categories as id→name pairs). Unknown kinds give an empty custom routine.
 */
fun routineTemplate(kind: String, categories: List<Pair<String, String>>): RoutineDto {
    // Picks the first category whose name contains "game" in any case, e.g. "Video Games". With
    // none, listOfNotNull leaves only the lock action.
    val game = categories.firstOrNull { it.second.contains("game", ignoreCase = true) }
    return when (kind) {
        "school_day" -> {
            // Weekdays are 1 to 5, while the weekend template uses 6 and 7.
            val days = listOf(1, 2, 3, 4, 5)
            RoutineDto(
                id = newId(), name = "School Day", days = days, template = "school_day",
                actions = listOfNotNull(
                    lock("21:00", "06:30"),
                    game?.let { RoutineActionDto(newId(), "block", cat(it.first, it.second), "06:30", "15:30") },
                    game?.let { RoutineActionDto(newId(), "allow", cat(it.first, it.second), "15:30", "18:00", 60) },
                )
            )
        }
        "weekend" -> {
            val days = listOf(6, 7)
            RoutineDto(
                id = newId(), name = "Weekend", days = days, template = "weekend",
                actions = listOfNotNull(
                    lock("22:00", "08:00"),
                    game?.let { RoutineActionDto(newId(), "allow", cat(it.first, it.second), "09:00", "20:00", 120) },
                )
            )
        }
        "school_holiday" -> {
            // Unlike the other templates, this routine is created with isActive set to false.
            val days = listOf(1, 2, 3, 4, 5, 6, 7)
            RoutineDto(
                id = newId(), name = "School Holiday", days = days, template = "school_holiday", enabled = false,
                actions = listOfNotNull(
                    lock("22:00", "08:00"),
                    game?.let { RoutineActionDto(newId(), "allow", cat(it.first, it.second), "10:00", "20:00", 120) },
                )
            )
        }
        else -> RoutineDto(newId(), "My routine", true, emptyList(), "custom", emptyList())
    }
}

/** Duplicate an action with a fresh id (same allowance/window/target). */
fun duplicateAction(action: RoutineActionDto): RoutineActionDto = action.copy(id = newId())

/**
 * Copy a set of routines from one child to a sibling, matching categories by name.
 * Each routine and action is copied with fresh ids. Category targets are re-pointed
 * at the target child's category by name (ignoring case); any category action with
 * no name match on the target is dropped and reported.
 *
 * @param targetCategories id→name pairs of the *target* child's categories.
 * @return (copied routines, skipped-reason list)
 */
fun copyRoutinesForChild(
    routines: List<RoutineDto>,
    targetCategories: List<Pair<String, String>>
): Pair<List<RoutineDto>, List<String>> {
    val copied = mutableListOf<RoutineDto>()
    val skipped = mutableListOf<String>()
    for (r in routines) {
        val actions = r.actions.mapNotNull { a ->
            when (a.target.type) {
                "category" -> {
                    // The first same-named category wins when names repeat. A null target name
                    // never matches, so that action is skipped.
                    val match = targetCategories.firstOrNull { it.second.equals(a.target.name, true) }
                    if (match == null) {
                        skipped += "${r.name}: ${a.target.label()} (no matching category)"
                        null
                    } else {
                        // The new target carries only type, category_id and name, so any packages,
                        // label or domain fields on the source target are not copied.
                        a.copy(id = newId(), target = cat(match.first, match.second))
                    }
                }
                else -> a.copy(id = newId()) // non-category targets keep their target
            }
        }
        // A routine is still copied when every action was dropped, leaving it with an empty action
        // list.
        copied += r.copy(id = newId(), actions = actions)
    }
    return copied to skipped
}
