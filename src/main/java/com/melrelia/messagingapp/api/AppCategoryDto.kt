/*
 * Holds a family's named app category with a block flag and an optional daily limit.
 */
package com.melrelia.messagingapp.api

data class AppCategoryDto(
    val id: String,
    val family_id: String,
    val name: String,
    val is_blocked: Boolean = false,
    val daily_limit_minutes: Int? = null,
) {
    /**
     * Read-only alias that always equals is_blocked.
     */
    val blocked: Boolean get() = is_blocked
}
