/*
 * Pairs a category name with its minutes used today and this week.
 */
package com.melrelia.messagingapp.api

data class CategoryUsageDto(
    val name: String, val today_minutes: Int = 0, val week_minutes: Int = 0
)
