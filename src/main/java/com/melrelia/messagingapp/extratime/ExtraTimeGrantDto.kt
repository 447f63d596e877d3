/*
 * Describes one grant; request, target, start and revocation time may each be null.
 */
package com.melrelia.messagingapp.extratime

data class ExtraTimeGrantDto(
    val id: String,
    val request_id: String?,
    val scope: String,
    val target: ExtraTimeTargetDto?,
    val minutes: Int,
    val starts_at: Long?,
    val ends_at: Long,
    val revoked_at: Long?,
    val state: String,
    val delivery: String,
    val failure_code: String?,
)
