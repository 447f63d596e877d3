/*
 * Immutable data for a restriction display; only name and explanation must be given, since every
 * other field has a default.
 */
package com.melrelia.messagingapp.components

/**
 * Optional fields default to null, request to None and accessGranted to false, while both labels
 * start from fixed text.
 */
data class RestrictionPresentation(
    val name: String,
    val explanation: String,
    val usedMinutes: Long? = null,
    val limitMinutes: Int? = null,
    val reset: String? = null,
    val schedule: String? = null,
    val unlock: String? = null,
    val request: RequestPresentation = RequestPresentation.None,
    val requestDetail: String? = null,
    val requestLabel: String = "Ask guardian for 15 more minutes",
    val accessGranted: Boolean = false,
    val usageLabel: String = "Today's app time",
)
