/*
 * Groups a server timestamp, settings, a request list and a grant list into one immutable value.
 */
package com.melrelia.messagingapp.extratime

data class ExtraTimeMineDto(
    val server_time: Long,
    val settings: ExtraTimeSettingsDto,
    val requests: List<ExtraTimeRequestDto>,
    val grants: List<ExtraTimeGrantDto>,
)
