package com.melrelia.messagingapp.api

/**
 * A null is_blocked is left out of the JSON, so only the limit changes; daily_limit_minutes
 * defaults to null.
 */
data class AppRuleUpdateDto(
    val package_name: String,
    val is_blocked: Boolean? = null,
    val daily_limit_minutes: Int? = null,
)
