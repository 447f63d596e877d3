/*
 * Fetches friend requests from the API service with a Bearer token.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.FriendRequestDto
import retrofit2.Response

/**
 * Pass the token without its prefix, since "Bearer " is added here.
 */
suspend fun fetchFriendRequests(
    apiService: AuthApiService,
    cleanToken: String
): Response<List<FriendRequestDto>> = apiService.getFriendRequests("Bearer $cleanToken")
