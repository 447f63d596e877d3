package com.melrelia.messagingapp.tamper

/**
 * One change per issue whose reading differs from the previous one. A reading of true means the
 * component works, so a change to false makes the issue active. Issues with no previous reading
 * are a baseline and give no change.
 */
internal fun permissionChanges(previous: Map<String, Boolean>, now: Map<String, Boolean>): List<TamperChange> =
    now.mapNotNull { (issue, ok) ->
        previous[issue]?.takeIf { it != ok }?.let { TamperChange(issue, !ok) }
    }

/**
 * True when the tracking service was started for [userId] during this boot and is not running
 * now, as after the process was killed. A service started before a reboot is not counted missing.
 */
internal fun missingTrackedService(
    userId: String,
    serviceOwner: String?,
    previousBoot: Int,
    currentBoot: Int,
    runningOwner: String?,
): Boolean = serviceOwner == userId && previousBoot == currentBoot && runningOwner != userId
