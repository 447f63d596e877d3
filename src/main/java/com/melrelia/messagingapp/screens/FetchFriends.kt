/*
 * Requests the friend list with a "Bearer "-prefixed token and returns the Response without
 * checking it.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto
import retrofit2.Response

internal suspend fun fetchFriends(apiService: AuthApiService, cleanToken: String): Response<List<UserDto>> =
    apiService.getFriends("Bearer $cleanToken")
