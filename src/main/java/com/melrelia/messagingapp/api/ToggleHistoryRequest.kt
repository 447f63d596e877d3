package com.melrelia.messagingapp.api

/**
 * Same key as UserProfileDto.store_location_history, for the user named by user_id.
 */
data class ToggleHistoryRequest(
    val store_location_history: Boolean,
    val user_id: String,
)
