/*
 * Holds one extra-time request as an immutable record: who asked, what kind, how many minutes, its
 * state and timestamps, plus decision fields that default to null.
 */
package com.melrelia.messagingapp.extratime

/**
 * Callers may omit any field that has a default, but scope, target, created_at and expires_at must
 * still be passed explicitly even though they are nullable.
 */
data class ExtraTimeRequestDto(
    val id: String,
    val child_id: String,
    val child_name: String? = null,
    val kind: String,
    val scope: String?,
    val target: ExtraTimeTargetDto?,
    val blocking_reasons: List<String>? = null,
    val requested_minutes: Int,
    val reason: String? = null,
    val state: String,
    val created_at: Long?,
    val expires_at: Long?,
    val decided_at: Long? = null,
    val decided_by_name: String? = null,
    val approved_minutes: Int? = null,
    val grant: ExtraTimeGrantDto? = null,
    val duplicate: Boolean? = null,
    val repeated: Boolean? = null,
)
