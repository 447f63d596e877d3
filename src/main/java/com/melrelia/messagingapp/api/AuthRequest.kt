package com.melrelia.messagingapp.api

/**
 * Sign-in and registration body. Only email and password are required; Gson leaves the null
 * device fields out of the JSON.
 */
data class AuthRequest(
    val email: String,
    val password: String,
    val username: String? = null,
    val support_refresh: Boolean? = null,
    val device_id: String? = null,
    val device_name: String? = null,
    val platform: String? = null,
)
