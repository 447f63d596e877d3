/*
 * Carries one device command: id, state, optional desired restrictions, nullable Long lifecycle
 * timestamps and a failure code.
 */
package com.melrelia.messagingapp.api

data class DeviceCommandDto(
    val id: String,
    val state: String,
    val desired: DeviceRestrictionsDto? = null,
    val created_at: Long? = null,
    val expires_at: Long? = null,
    val delivered_at: Long? = null,
    val applied_at: Long? = null,
    val failed_at: Long? = null,
    val failure_code: String? = null
)
