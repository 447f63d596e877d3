/*
 * Retrofit endpoints for pending call logs, posting a log, ICE servers and per-call keys. Each one
 * takes the Authorization header value as an explicit parameter.
 */
package com.melrelia.messagingapp.calls

import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface CallApi {

    @GET("api/calls/pending-logs")
    suspend fun pending(@Header("Authorization") token: String): Response<List<ServerCall>>

    /**
     * Posts a string map to the call's log endpoint and returns the raw response body.
     */
    @POST("api/calls/{id}/log")
    suspend fun log(
        @Header("Authorization") token: String,
        @Path("id") id: String,
        @Body body: Map<String, String>,
    ): Response<ResponseBody>

    @GET("api/calls/ice-servers")
    suspend fun ice(@Header("Authorization") token: String): Response<IceConfig>

    @GET("api/calls/{id}/keys")
    suspend fun keys(
        @Header("Authorization") token: String,
        @Path("id") id: String,
    ): Response<CallKeys>

    companion object {
        // Each call builds a fresh Retrofit instance on AuthHttp.base with Gson conversion.
        fun create(): CallApi = Retrofit.Builder()
            .client(AuthHttp.base)
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CallApi::class.java)
    }
}
