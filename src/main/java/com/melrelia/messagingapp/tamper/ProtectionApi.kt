/*
 * Declares the Retrofit endpoints for one user's tamper protection. They read status and the
 * protection inbox, update settings, issue and approve a PIN, send reports, and run a removal
 * request that can be asked, decided, consumed or cancelled. Each call takes an Authorization
 * header and the user id as a path segment and returns a Response. Callers therefore check HTTP
 * status codes themselves, while network failures still throw.
 */
package com.melrelia.messagingapp.tamper

import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ProtectionApi {
    @GET("api/users/{id}/tamper-protection")
    suspend fun get(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<ProtectionStatus>

    /**
     * GET reads a RemovalEnvelope from the same path that ask posts a RemovalAsk to.
     */
    @GET("api/users/{id}/tamper-protection/request")
    suspend fun request(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<RemovalEnvelope>

    @GET("api/users/{id}/protection-inbox")
    suspend fun inbox(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<ProtectionInbox>

    @PUT("api/users/{id}/tamper-protection")
    suspend fun update(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ProtectionUpdate
    ): Response<ProtectionStatus>

    @POST("api/users/{id}/tamper-protection/pin")
    suspend fun pin(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<ProtectionPin>

    @POST("api/users/{id}/tamper-protection/approve")
    suspend fun approve(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ProtectionApproval
    ): Response<ProtectionApprovalResult>

    /**
     * With Response<Void> the body is not parsed, so only the status code matters.
     */
    @POST("api/users/{id}/tamper-protection/report")
    suspend fun report(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ProtectionReport
    ): Response<Void>

    @POST("api/users/{id}/tamper-protection/request")
    suspend fun ask(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: RemovalAsk
    ): Response<RemovalEnvelope>

    /**
     * decide, consume and cancel name one removal request through the {request} path segment.
     * consume replies with the same result type as approve.
     */
    @POST("api/users/{id}/tamper-protection/request/{request}/decision")
    suspend fun decide(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Path("request") request: String,
        @Body body: RemovalDecision
    ): Response<RemovalEnvelope>

    @POST("api/users/{id}/tamper-protection/request/{request}/consume")
    suspend fun consume(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Path("request") request: String,
        @Body body: RemovalConsume
    ): Response<ProtectionApprovalResult>

    @POST("api/users/{id}/tamper-protection/request/{request}/cancel")
    suspend fun cancel(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Path("request") request: String
    ): Response<RemovalEnvelope>

    /**
     * bearer("abc") and bearer("Bearer abc") both give "Bearer abc". Only one exactly-cased prefix
     * is removed.
     */
    companion object {
        /** Adds the Bearer scheme once, whether or not the token already carries it. */
        fun bearer(token: String): String = "Bearer ${token.removePrefix("Bearer ")}"

        // Uses the shared AuthHttp.base client and Gson, so JSON keys match property names as
        // written, such as policy_version.
        fun create(): ProtectionApi {
            return Retrofit.Builder()
                .client(AuthHttp.base)
                .baseUrl(AppConfig.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ProtectionApi::class.java)
        }
    }
}
