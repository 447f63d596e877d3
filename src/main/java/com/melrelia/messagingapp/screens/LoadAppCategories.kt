/*
 * Fetches category id and name pairs from the authenticated API, building a fresh Retrofit client
 * on each call over AuthHttp.base and BASE_URL.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal suspend fun loadAppCategories(
    token: String,
    categoriesEndpoint: String
): List<Pair<String, String>> {
    val api = Retrofit.Builder()
        .client(AuthHttp.base)
        .baseUrl(AppConfig.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AuthApiService::class.java)

    // Strips one leading "Bearer ", so "abc" and "Bearer abc" both become "Bearer abc".
    val authHeader = "Bearer ${token.removePrefix("Bearer ")}"
    val response = api.getAppCategories(authHeader, categoriesEndpoint)
    // A null body, as Retrofit gives on error responses, yields an empty list.
    val list = response.body() ?: emptyList()
    return list.map { it.id to it.name }
}
