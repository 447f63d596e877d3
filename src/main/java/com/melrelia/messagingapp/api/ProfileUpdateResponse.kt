package com.melrelia.messagingapp.api

/**
 * status is "success" or "error"; message explains an error, image is the stored picture.
 */
data class ProfileUpdateResponse(
    val status: String,
    val message: String? = null,
    val image: String? = null,
)
