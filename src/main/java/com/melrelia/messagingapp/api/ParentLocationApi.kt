/*
 * Retrofit suspend endpoints for family location: inbox, request decision, parent request and
 * child sharing update. Each one passes the Authorization value unchanged and returns a Response,
 * so callers check error statuses on the result rather than catching them.
 */
package com.melrelia.messagingapp.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ParentLocationApi {
    @GET("api/family-location")
    suspend fun inbox(@Header("Authorization") auth: String): Response<ParentLocationInbox>

    /**
     * JvmSuppressWildcards keeps the Java signature as Map<String, Object>, because Retrofit
     * rejects parameter types that contain wildcards.
     */
    @POST("api/family-location/requests/{id}/decision")
    suspend fun decide(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<Map<String, Any>>

    /**
     * If the caller leaves out body, an empty map is still sent as the request body.
     */
    @POST("api/family-location/parents/{id}/request")
    suspend fun request(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<Map<String, Any>>

    @PUT("api/family-location/children/{id}")
    suspend fun share(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<Map<String, Any>>
}
