/*
 * Fetches groups with a Bearer-prefixed token; refreshGroups checks the success and body itself.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.GroupDto

import retrofit2.Response

suspend fun fetchGroups(
    apiService: AuthApiService,
    cleanToken: String
): Response<List<GroupDto>> = apiService.getGroups("Bearer $cleanToken")
