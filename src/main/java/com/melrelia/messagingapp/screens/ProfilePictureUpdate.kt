/*
 * Sends a new avatar URL to the profile API under a Bearer token.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService

suspend fun updateProfilePicture(apiService: AuthApiService, cleanToken: String, downloadUrl: String) {
    apiService.updateProfile("Bearer $cleanToken", mapOf("profile_picture_url" to downloadUrl))
}
