/*
 * Sends the profile map with a "Bearer "-prefixed token and returns the raw Retrofit response.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import retrofit2.Response

suspend fun sendProfileUpdate(
    apiService: AuthApiService,
    cleanToken: String,
    body: Map<String, String>
): Response<Map<String, Any>> = apiService.updateProfile("Bearer $cleanToken", body)
