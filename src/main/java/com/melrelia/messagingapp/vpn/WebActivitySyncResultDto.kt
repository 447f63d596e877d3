/*
 * Result of a web-activity sync batch, with its batch id, duplicate flag and counts; every field
 * is nullable and defaults to null.
 */
package com.melrelia.messagingapp.vpn

data class WebActivitySyncResultDto(
    val batch_id: String? = null,
    val duplicate: Boolean? = null,
    val accepted: Int? = null,
    val synced: Int? = null,
)
