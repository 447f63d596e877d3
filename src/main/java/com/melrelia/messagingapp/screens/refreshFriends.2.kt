/*
 * Fetches the friend list through getFriends using a Bearer-prefixed token and hands back the raw
 * Retrofit response.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto
import retrofit2.Response

suspend fun refreshFriends(
    apiService: AuthApiService,
    token: String
): Response<List<UserDto>> {
    return apiService.getFriends("Bearer $token")
}
