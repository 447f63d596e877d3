/*
 * Holds the rule for one app package, with its own and category-level block and limit values.
 */
package com.melrelia.messagingapp.api

data class AppRuleDto(
    val package_name: String,
    val app_name: String? = null,
    val is_blocked: Boolean = false,
    val daily_limit_minutes: Int? = null,
    val category_id: String? = null,
    val category: String? = null,
    val category_blocked: Boolean = false,
    val daily_time_limit_minutes: Int? = null,
) {
    /**
     * Prefers daily_time_limit_minutes: null and 30 gives 30, 45 and 30 gives 45, both null gives
     * null.
     */
    val dailyLimit: Int? get() = daily_time_limit_minutes ?: daily_limit_minutes
}
