package com.melrelia.messagingapp.api

/**
 * url is where the uploaded picture is served from.
 */
data class ProfilePictureUploadResponse(val url: String)
