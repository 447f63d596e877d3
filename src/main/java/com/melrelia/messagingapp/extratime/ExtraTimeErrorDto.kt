/*
 * Every field defaults to null, so any subset may be given.
 */
package com.melrelia.messagingapp.extratime

data class ExtraTimeErrorDto(
    val error: String? = null,
    val retry_after_seconds: Int? = null,
    val state: String? = null,
)
