/*
 * Carries an emergency ping's recipient id and message text, both required.
 */
package com.melrelia.messagingapp.api

data class EmergencyPingRequest(
    val recipientId: String,
    val message: String
)
