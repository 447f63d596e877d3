/*
 * Fetches a single notice object, sending the token as a Bearer credential.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.NoticeDto
import retrofit2.Response

/**
 * Callers must handle responses that did not succeed.
 */
suspend fun fetchNotice(
    apiService: AuthApiService,
    cleanToken: String
): Response<NoticeDto> = apiService.getNotice("Bearer $cleanToken")
