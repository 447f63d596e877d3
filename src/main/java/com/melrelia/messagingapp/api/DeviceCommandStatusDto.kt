/*
 * Pairs the latest command with the last applied one; either may be null.
 */
package com.melrelia.messagingapp.api

data class DeviceCommandStatusDto(
    val latest: DeviceCommandDto? = null,
    val last_applied: DeviceCommandDto? = null
)
