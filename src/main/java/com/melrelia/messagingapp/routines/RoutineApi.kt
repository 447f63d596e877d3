/*
 * Retrofit endpoints that replace and read a user's routine set, both returning the raw Response
 * so callers can check status. create wires them to AppConfig.BASE_URL, the AuthHttp base client
 * and Gson; callers pass an Authorization value built with bearer.
 */
package com.melrelia.messagingapp.routines

import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Cloud API for publishing and reading a user's routines.
 */
interface RoutineApi {

    @PUT("api/users/{id}/routines")
    suspend fun publish(
        @Header("Authorization") auth: String,
        @Path("id") child: String,
        @Body body: RoutinePublishDto
    ): Response<RoutineSetDto>

    @GET("api/users/{id}/routines")
    suspend fun get(
        @Header("Authorization") auth: String,
        @Path("id") child: String
    ): Response<RoutineSetDto>

    companion object {
        fun create(): RoutineApi =
            Retrofit.Builder()
                .baseUrl(AppConfig.BASE_URL)
                .client(AuthHttp.base)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RoutineApi::class.java)

        // Prefix check ignores case, so "abc" becomes "Bearer abc" while "bearer abc" passes
        // unchanged.
        fun bearer(token: String): String =
            if (token.startsWith("Bearer ", ignoreCase = true)) token else "Bearer $token"
    }
}
