package com.melrelia.messagingapp.api

/**
 * One user's stories. Every field has a default, so Gson keeps emptyList() when stories is
 * missing.
 */
data class StoryDto(
    val user_id: String = "",
    val username: String? = null,
    val profile_pic_url: String? = null,
    val stories: List<Map<String, Any>> = emptyList(),
)
