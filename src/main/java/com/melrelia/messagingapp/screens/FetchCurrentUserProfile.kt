/*
 * Requests the current user's profile by id, prefixing the token with "Bearer ". The raw Response
 * is returned, so callers check success themselves.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserProfileDto
import retrofit2.Response

internal suspend fun fetchCurrentUserProfile(
    apiService: AuthApiService,
    cleanToken: String,
    currentUserId: String
): Response<UserProfileDto> = apiService.getUserProfile("Bearer $cleanToken", currentUserId)
