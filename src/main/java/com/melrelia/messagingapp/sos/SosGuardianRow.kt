/*
 * Describes one guardian row with name, status, tone, and a you flag defaulting to false.
 */
package com.melrelia.messagingapp.sos

data class SosGuardianRow(
    val name: String,
    val status: String,
    val tone: SosTone,
    val you: Boolean = false,
)
