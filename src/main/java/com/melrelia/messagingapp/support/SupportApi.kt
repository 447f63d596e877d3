/*
 * Declares the Retrofit interface for the help desk endpoints: FAQ search, which takes no
 * Authorization parameter, plus ticket create, list, detail, reply, status change and unread
 * count, which all do. Callers pass the header value in on each call, normally after running the
 * token through bearer(). The companion create() builds the implementation on a client from
 * AuthHttp with ShieldInterceptor added, and Gson converts the request bodies and response DTOs.
 * The companion create(baseUrl) is separate from the instance create(auth, body) that posts a
 * ticket, and SupportApi.create() resolves to the companion builder.
 */
package com.melrelia.messagingapp.support

import com.melrelia.messagingapp.components.ShieldInterceptor
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import java.util.concurrent.TimeUnit
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Support (help desk) backend API.
 */
interface SupportApi {

    /** GET /api/support/faqs */
    @GET("api/support/faqs")
    suspend fun faqs(
        @Query("query") query: String?,
        @Query("category") category: String? = null,
        @Query("limit") limit: Int? = null
    ): Response<SupportFaqsDto>

    /** POST /api/support/tickets */
    @POST("api/support/tickets")
    suspend fun create(
        @Header("Authorization") auth: String,
        @Body body: SupportCreateBody
    ): Response<SupportCreatedDto>

    /** GET /api/support/tickets */
    @GET("api/support/tickets")
    suspend fun tickets(
        @Header("Authorization") auth: String,
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int? = null
    ): Response<SupportTicketListDto>

    /** GET /api/support/tickets/:id */
    @GET("api/support/tickets/{id}")
    suspend fun ticket(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<SupportTicketDetailDto>

    /** POST /api/support/tickets/:id/messages */
    @POST("api/support/tickets/{id}/messages")
    suspend fun reply(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: SupportReplyBody
    ): Response<SupportReplyDto>

    /** PATCH /api/support/tickets/:id */
    @PATCH("api/support/tickets/{id}")
    suspend fun setStatus(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: SupportStatusBody
    ): Response<SupportTicketEnvelope>

    /** GET /api/support/unread-count */
    @GET("api/support/unread-count")
    suspend fun unread(
        @Header("Authorization") auth: String
    ): Response<SupportUnreadDto>

    /**
     * bearer("abc") gives "Bearer abc", while "bearer xyz" comes back unchanged because the prefix
     * check ignores case.
     */
    companion object {
        /** Prefixes the token with `Bearer ` unless it already has it. */
        fun bearer(token: String): String =
            if (token.startsWith("Bearer ", true)) token else "Bearer $token"

        // Retrofit requires baseUrl to end in a slash, because the endpoint paths are relative.
        // The client gets a 15 second connect timeout and a 20 second read timeout.
        fun create(baseUrl: String = AppConfig.BASE_URL): SupportApi =
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(
                    AuthHttp.newBuilder()
                        .addInterceptor(ShieldInterceptor())
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build()
                )
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SupportApi::class.java)
    }
}
