/*
 * Fetches friends with a Bearer-prefixed token and returns the response for callers to inspect.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto

import retrofit2.Response

suspend fun fetchFriends(
    apiService: AuthApiService,
    cleanToken: String
): Response<List<UserDto>> = apiService.getFriends("Bearer $cleanToken")
