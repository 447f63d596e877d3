/*
 * Fetches stories from the API service using a Bearer-prefixed token.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.StoryDto
import retrofit2.Response

/**
 * Returns the Retrofit response as is, without checking for success.
 */
suspend fun fetchStories(
    apiService: AuthApiService,
    cleanToken: String
): Response<List<StoryDto>> = apiService.getStories("Bearer $cleanToken")
