/*
 * Groups a command's owner and id with its desired restrictions and device report.
 */
package com.melrelia.messagingapp.utils

import com.melrelia.messagingapp.api.DeviceRestrictionsDto

internal data class DeferredReadiness(
    val owner: String,
    val commandId: String,
    val desired: DeviceRestrictionsDto?,
    val report: CommandReport,
)
