/*
 * Wraps restriction rules under a rules field that may be null.
 */
package com.melrelia.messagingapp.api

data class DeviceRestrictionsResponse(
    val rules: DeviceRestrictionsDto? = null
)
