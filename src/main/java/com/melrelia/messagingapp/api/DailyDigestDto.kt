/*
 * Wraps an optional summary text for a daily digest.
 */
package com.melrelia.messagingapp.api

data class DailyDigestDto(
    val summary_text: String? = null,
)
