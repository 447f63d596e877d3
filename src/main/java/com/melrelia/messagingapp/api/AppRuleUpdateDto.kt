package com.melrelia.messagingapp.api

/**
 * is_blocked has no default and must be passed; daily_limit_minutes defaults to null.
 */
data class AppRuleUpdateDto(
    val package_name: String,
    val is_blocked: Boolean,
    val daily_limit_minutes: Int? = null,
)
