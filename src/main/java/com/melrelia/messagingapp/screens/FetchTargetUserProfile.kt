/*
 * Makes the same profile request as for the current user, but for another user's id. The caller
 * inspects the returned Response.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserProfileDto
import retrofit2.Response

internal suspend fun fetchTargetUserProfile(
    apiService: AuthApiService,
    cleanToken: String,
    initialTargetUserId: String
): Response<UserProfileDto> = apiService.getUserProfile("Bearer $cleanToken", initialTargetUserId)
