/*
 * Holds one login's tokens and session data; toString leaves out identity and all token values.
 */
package com.melrelia.messagingapp.session

data class Credentials(
    val userId: String, val identity: String, val mode: SessionMode,
    val access: String, val accessExpiresAt: Long?,
    val refresh: String?, val sessionId: String?, val generation: Long,
) { override fun toString() = "Credentials(user=$userId, mode=$mode, session=$sessionId, generation=$generation)" }
