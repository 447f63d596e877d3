/*
 * Declares the Retrofit endpoints for extra-time requests, grants and per-child settings, each
 * taking the Authorization header as an explicit argument. The companion builds a client on
 * AuthHttp.base and AppConfig.BASE_URL with Gson conversion, turns raw tokens into bearer headers,
 * and parses failure bodies. Callers get raw Response objects, so they must check success
 * themselves and can use errorOf on failures.
 */
package com.melrelia.messagingapp.extratime

import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.google.gson.Gson
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Extra Time transport.
 */
interface ExtraTimeApi {
    @GET("api/extra-time/requests")
    suspend fun pending(
        @Header("Authorization") auth: String,
    ): Response<List<ExtraTimeRequestDto>>

    @GET("api/extra-time/requests/{id}")
    suspend fun get(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): Response<ExtraTimeRequestDto>

    /**
     * The request id goes in the path and the decision itself in the JSON body, and the server
     * answers with the updated request.
     */
    @POST("api/extra-time/requests/{id}/decide")
    suspend fun decide(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ExtraTimeDecideBody,
    ): Response<ExtraTimeRequestDto>

    @GET("api/extra-time/mine")
    suspend fun mine(
        @Header("Authorization") auth: String,
    ): Response<ExtraTimeMineDto>

    @POST("api/extra-time/requests")
    suspend fun create(
        @Header("Authorization") auth: String,
        @Body body: ExtraTimeCreateBody,
    ): Response<ExtraTimeRequestDto>

    @POST("api/extra-time/requests/{id}/cancel")
    suspend fun cancel(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): Response<ExtraTimeRequestDto>

    /**
     * The path id here is a grant id, not a request id; ack and revoke both return the grant.
     */
    @POST("api/extra-time/grants/{id}/ack")
    suspend fun ack(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ExtraTimeAckBody,
    ): Response<ExtraTimeGrantDto>

    @POST("api/extra-time/grants/{id}/revoke")
    suspend fun revoke(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): Response<ExtraTimeGrantDto>

    @GET("api/users/{id}/extra-time")
    suspend fun forChild(
        @Header("Authorization") auth: String,
        @Path("id") child: String,
    ): Response<ExtraTimeChildDto>

    @PUT("api/users/{id}/extra-time/settings")
    suspend fun saveSettings(
        @Header("Authorization") auth: String,
        @Path("id") child: String,
        @Body body: ExtraTimeSettingsDto,
    ): Response<ExtraTimeSettingsDto>

    companion object {
        // Each call builds a new Retrofit instance.
        fun create(): ExtraTimeApi =
            Retrofit.Builder()
                .client(AuthHttp.base)
                .baseUrl(AppConfig.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ExtraTimeApi::class.java)

        // The prefix check ignores case, so "bearer abc" is returned unchanged, while "abc"
        // becomes "Bearer abc".
        fun bearer(token: String): String =
            if (token.startsWith("Bearer ", true)) token else "Bearer $token"

        /**
         * The API's error body parsed, or null if it is missing or unreadable.
         */
        fun errorOf(response: retrofit2.Response<*>): ExtraTimeErrorDto? =
            try {
                // string() consumes the error body, so it can be read only once per response. Gson
                // returns null for a null string, and malformed JSON is caught below.
                Gson().fromJson(response.errorBody()?.string(), ExtraTimeErrorDto::class.java)
            } catch (_: Throwable) {
                null
            }
    }
}
