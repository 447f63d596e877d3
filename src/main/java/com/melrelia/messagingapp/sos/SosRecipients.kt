/*
 * Pairs the sender's display name with a list of SosGuardian entries.
 */
package com.melrelia.messagingapp.sos

data class SosRecipients(
    val senderName: String,
    val guardians: List<SosGuardian>,
)
