package com.melrelia.messagingapp.viewmodels

/**
 * In-flight flags, success flags and feedback text for the SOS and GPS ping actions on one user.
 */
data class ContactActionsState(
    val sendingSos: Boolean = false,
    val sosSent: Boolean = false,
    val sosFeedback: String? = null,
    val requestingGps: Boolean = false,
    val gpsSent: Boolean = false,
    val gpsFeedback: String? = null,
)
