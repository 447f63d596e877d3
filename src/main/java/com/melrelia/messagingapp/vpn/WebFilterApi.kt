package com.melrelia.messagingapp.vpn

import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit API for web filtering.
 *
 * Every path below is relative to BASE_URL, so none of them starts with a slash.
 *
 * Callers pass either `"Bearer <token>"` or the bare token as the Authorization value; [bearer] normalizes it.
 */
interface WebFilterApi {
    /**
     * Not scoped to a child, so it takes no {id} path parameter.
     */
    @GET("api/web-filter/categories")
    suspend fun categories(@Header("Authorization") auth: String): Response<WebCategoriesDto>

    /**
     * Shares its path with update; only the HTTP method tells reading from replacing, so both
     * paths must change together.
     */
    @GET("api/children/{id}/web-rules")
    suspend fun rules(@Header("Authorization") auth: String, @Path("id") child: String): Response<WebRulesDto>

    /**
     * Typed as Response<Any> so Gson accepts whatever JSON the server returns; callers learn the
     * outcome from the status code rather than a typed body.
     */
    @POST("api/children/{id}/web-protection/health")
    suspend fun reportHealth(
        @Header("Authorization") auth: String,
        @Path("id") child: String,
        @Body body: WebHealthReportDto,
    ): Response<Any>

    /** Reads a child's web protection health. */
    @GET("api/children/{id}/web-protection")
    suspend fun health(@Header("Authorization") auth: String, @Path("id") child: String): Response<WebHealthDto>

    /** Updates a child's web rules. */
    @PUT("api/children/{id}/web-rules")
    suspend fun update(
        @Header("Authorization") auth: String,
        @Path("id") child: String,
        @Body body: WebRulesUpdateDto,
    ): Response<WebRulesUpdateResultDto>

    /** Acknowledges the device command with the given id. */
    @POST("api/device-commands/{id}/ack")
    suspend fun ack(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: WebAckBody,
    ): Response<Any>

    /** Uploads one batch of web activity; [batchId] is sent as the idempotency key. */
    @POST("api/children/{id}/web-activity/sync")
    suspend fun syncActivity(
        @Header("Authorization") auth: String,
        @Header("Idempotency-Key") batchId: String,
        @Path("id") child: String,
        @Body body: RequestBody,
    ): Response<WebActivitySyncResultDto>

    /** Reads a child's web activity for the given number of [days]. */
    @GET("api/children/{id}/web-activity")
    suspend fun activity(
        @Header("Authorization") auth: String,
        @Path("id") child: String,
        @Query("days") days: Int = 1,
    ): Response<WebActivityListDto>

    companion object {
        /**
         * Replaceable factory. The default builds a Retrofit client over AuthHttp.base each time it is called.
         */
        @Volatile
        var factory: () -> WebFilterApi = {
            Retrofit.Builder()
                .client(AuthHttp.base)
                .baseUrl(AppConfig.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WebFilterApi::class.java)
        }

        /** Normalizes a device bearer token to a full `Authorization` header value. */
        fun bearer(token: String): String =
            if (token.startsWith("Bearer ", ignoreCase = true)) token else "Bearer $token"
    }
}

/** Lowercases a category id and maps its aliases to the canonical ids. */
fun canonicalCategory(id: String): String = when (id.lowercase()) {
    "social" -> "social_media"
    "unknown" -> "uncategorized"
    else -> id.lowercase()
}
