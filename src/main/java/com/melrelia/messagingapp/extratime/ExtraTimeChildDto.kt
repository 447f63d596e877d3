/*
 * Groups settings, requests and grants together with a server timestamp.
 */
package com.melrelia.messagingapp.extratime

data class ExtraTimeChildDto(
    val server_time: Long,
    val settings: ExtraTimeSettingsDto,
    val requests: List<ExtraTimeRequestDto>,
    val grants: List<ExtraTimeGrantDto>,
)
