@file:JvmName("BreadcrumbTrailKt")

package com.melrelia.messagingapp.screens

/**
 * The sheet's status line while the trail is on screen — explains the two most
 * common "nothing is there" answers instead of showing a silent, empty map.
 * Null once a trail with at least two points is drawn.
 */
fun trailStatusText(load: TrailLoad, name: String): String? = when (load) {
    // Idle has nothing to explain, so no status line is shown.
    TrailLoad.Idle -> null
    TrailLoad.Loading -> "Loading $name's last 24 hours…"
    TrailLoad.Forbidden -> "You don't have permission to see $name's location history."
    TrailLoad.Failed -> "Couldn't load $name's location history. Check your connection."
    is TrailLoad.Loaded -> when (load.trail.points.size) {
        // With no points, the line points to the profile switch that controls whether a trail is
        // saved at all.
        0 -> "No location history for $name in the last 24 hours. " +
            "A trail is saved only while Location History Trail is on in their profile."
        // A single point draws no line, so it gets its own message. Two or more points return
        // null.
        1 -> "Only one location was recorded for $name in the last 24 hours."
        else -> null
    }
}
