/*
 * Declares the Retrofit endpoints for raising, listing, updating, answering and closing SOS
 * events, plus a factory and an auth-header helper. Callers build the client with create, which
 * adds a 15-second total call timeout to the AuthHttp builder and reads JSON bodies with Gson.
 * Each endpoint is a suspend function that returns the raw Response, so callers must check the
 * status code and body themselves. The Authorization value is passed on every call, so it should
 * first go through bearer.
 */
package com.melrelia.messagingapp.sos

import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.concurrent.TimeUnit

/**
 * SOS event REST client. Every call takes an explicit Authorization header;
 * use [bearer] to make sure the token carries the "Bearer " prefix.
 */
interface SosApi {

    @POST("api/sos")
    suspend fun raise(
        @Header("Authorization") auth: String,
        @Body body: SosRaiseRequest,
    ): Response<SosEventDto>

    @GET("api/sos/active")
    suspend fun active(
        @Header("Authorization") auth: String,
    ): Response<List<SosEventDto>>

    /**
     * The path id is the event id; callers holding an alertId can get it with sosEventIdOf.
     */
    @POST("api/sos/{id}/location")
    suspend fun location(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: SosLocationInput,
    ): Response<SosEventDto>

    @POST("api/sos/{id}/cancel")
    suspend fun cancel(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: SosCloseRequest,
    ): Response<SosCloseResponse>

    @POST("api/sos/{id}/resolve")
    suspend fun resolve(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): Response<SosCloseResponse>

    @POST("api/sos/{id}/respond")
    suspend fun respond(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: SosRespondRequest,
    ): Response<SosEventDto>

    @POST("api/sos/{id}/receipt")
    suspend fun receipt(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: SosReceiptRequest,
    ): Response<SosEventDto>

    @GET("api/sos/{id}/status")
    suspend fun status(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): Response<SosStatusDto>

    @GET("api/sos/{id}")
    suspend fun get(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): Response<SosEventDto>

    companion object {
        fun create(): SosApi {
            // In OkHttp, callTimeout limits the whole call (connecting, redirects, writing and
            // reading the body) to 15 seconds in total.
            val client = AuthHttp.newBuilder()
                .callTimeout(15, TimeUnit.SECONDS)
                .build()
            return Retrofit.Builder()
                .baseUrl(AppConfig.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SosApi::class.java)
        }

        // The prefix check ignores case: "bearer abc" comes back unchanged, while "abc" becomes
        // "Bearer abc".
        fun bearer(token: String): String =
            if (token.startsWith("Bearer ", ignoreCase = true)) token else "Bearer $token"
    }
}
