/*
 * Sends the map, including any password keys, to updateProfile with a "Bearer "-prefixed token.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import retrofit2.Response

suspend fun sendProfileUpdateWithPasswords(
    apiService: AuthApiService,
    cleanToken: String,
    body: Map<String, String>
): Response<Map<String, Any>> = apiService.updateProfile("Bearer $cleanToken", body)
