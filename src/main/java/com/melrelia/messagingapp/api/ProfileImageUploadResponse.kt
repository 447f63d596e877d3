package com.melrelia.messagingapp.api

/**
 * ok is false unless the server stored the image.
 */
data class ProfileImageUploadResponse(val ok: Boolean = false)
