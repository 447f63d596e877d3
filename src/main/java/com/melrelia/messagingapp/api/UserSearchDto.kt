package com.melrelia.messagingapp.api

/**
 * A person as the friends dashboard shows them: a name and an avatar colour as "#RRGGBB".
 */
data class UserSearchDto(
    val id: String,
    val username: String,
    val avatar_color: String? = null,
)
