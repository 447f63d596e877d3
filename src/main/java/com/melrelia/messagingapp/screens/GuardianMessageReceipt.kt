/*
 * Carries a nullable server id plus an optional local id and error string.
 */
package com.melrelia.messagingapp.screens

data class GuardianMessageReceipt(
    val serverId: String?,
    val localId: String? = null,
    val error: String? = null
)
