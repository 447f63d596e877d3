/*
 * Sends the token with a Bearer prefix, so pass it without one, and returns the friend-request
 * response unchecked.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.FriendRequestDto

import retrofit2.Response

suspend fun fetchFriendRequests(
    apiService: AuthApiService,
    cleanToken: String
): Response<List<FriendRequestDto>> = apiService.getFriendRequests("Bearer $cleanToken")
