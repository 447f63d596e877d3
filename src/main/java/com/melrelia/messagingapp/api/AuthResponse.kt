/*
 * Carries an authentication result parsed with Gson; most fields are optional.
 */
package com.melrelia.messagingapp.api

import com.google.gson.annotations.SerializedName

/**
 * The user id is read from the JSON key user_id, id or userId.
 */
data class AuthResponse(
    val token: String, 
    @SerializedName(value = "user_id", alternate = ["id", "userId"])
    val userId: String?,
    val username: String?,
    val role: String = "user",
    val message: String? = null,
    val onboarding_complete: Boolean? = false,
    val refreshToken: String? = null,
    val expiresIn: Long? = null,
    val sessionId: String? = null,
    val generation: Long? = null
)
