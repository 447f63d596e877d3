/*
 * One recipient's delivery and response state. A missing delivery defaults to "queued".
 */
package com.melrelia.messagingapp.sos

data class SosRecipientDto(
    val id: String,
    val username: String? = null,
    val delivery: String = "queued",
    val response: String? = null,
    val response_at: Long? = null,
    val you: Boolean? = null,
)
