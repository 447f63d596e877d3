/*
 * Fetches a user's profile by passing the token, prefixed with "Bearer ", and the user id to the
 * API service.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserProfileDto
import retrofit2.Response

suspend fun fetchUserProfile(apiService: AuthApiService, cleanToken: String, userId: String): Response<UserProfileDto> =
    apiService.getUserProfile("Bearer $cleanToken", userId)
