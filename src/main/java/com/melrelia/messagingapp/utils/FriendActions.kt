package com.melrelia.messagingapp.utils

import java.util.Locale

/**
 * Ready-made messages for the quick actions menu of a conversation.
 */
object FriendActions {
    val messages: List<String> = listOf(
        "Where are you?",
        "Call me when you can",
        "Running a little late",
        "I've arrived",
    )

    /**
     * A meeting point message with a map link. Coordinates outside the valid range throw, so the
     * caller can ask for them again.
     */
    fun meeting(latitude: Double, longitude: Double): String {
        require(latitude.isFinite() && latitude in -90.0..90.0)
        require(longitude.isFinite() && longitude in -180.0..180.0)
        return String.format(Locale.US, "📍 Let's meet here: https://maps.google.com/?q=%.5f,%.5f", latitude, longitude)
    }
}
