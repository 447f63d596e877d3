/*
 * Requests the friend list through getFriends with a Bearer-prefixed token and returns the
 * unchecked Retrofit response.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto
import retrofit2.Response

suspend fun fetchFriends(
    apiService: AuthApiService,
    token: String
): Response<List<UserDto>> {
    return apiService.getFriends("Bearer $token")
}
