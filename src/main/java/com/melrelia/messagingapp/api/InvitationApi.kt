/*
 * Declares the Retrofit suspend calls for connection invitations. Each call passes the given
 * Authorization header value unchanged and returns Retrofit's Response wrapper, so callers must
 * check the status and a possibly null body themselves. Create, preview and redeem send a string
 * map as the JSON body. Calls that act on one invitation or contact put its id in the URL path
 * instead.
 */
package com.melrelia.messagingapp.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Connection invitations API. */
interface InvitationApi {
    @POST("api/invitations")
    suspend fun create(
        @Header("Authorization") auth: String,
        @Body body: Map<String, String>
    ): Response<InvitationCreated>

    /**
     * Preview and redeem both post to fixed paths, so the body map must carry whatever identifies
     * the invitation.
     */
    @POST("api/invitations/preview")
    suspend fun preview(
        @Header("Authorization") auth: String,
        @Body body: Map<String, String>
    ): Response<InvitationPreview>

    @POST("api/invitations/redeem")
    suspend fun redeem(
        @Header("Authorization") auth: String,
        @Body body: Map<String, String>
    ): Response<InvitationResult>

    @GET("api/invitations/pending")
    suspend fun pending(
        @Header("Authorization") auth: String
    ): Response<List<PendingInvitation>>

    /**
     * Both approval steps return an InvitationResult whose state string reports where the
     * invitation now stands.
     */
    @POST("api/invitations/{id}/approve-guardian")
    suspend fun approveGuardian(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<InvitationResult>

    @POST("api/invitations/{id}/confirm-parent")
    suspend fun confirmParent(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<InvitationResult>

    @GET("api/invitations/contacts")
    suspend fun contacts(
        @Header("Authorization") auth: String
    ): Response<List<RelationshipContact>>

    /**
     * The three removal calls differ only in the path segment: family, adult or contacts. Each
     * returns an untyped map.
     */
    @DELETE("api/invitations/family/{id}")
    suspend fun removeFamily(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<Map<String, Any>>

    @DELETE("api/invitations/adult/{id}")
    suspend fun removeAdult(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<Map<String, Any>>

    @DELETE("api/invitations/contacts/{id}")
    suspend fun removeFriend(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<Map<String, Any>>

    @POST("api/invitations/family/{id}/report-unsafe")
    suspend fun reportUnsafe(
        @Header("Authorization") auth: String,
        @Path("id") id: String
    ): Response<Map<String, Any>>

    @PUT("api/invitations/location/{viewer}")
    suspend fun consent(
        @Header("Authorization") auth: String,
        @Path("viewer") viewer: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<Map<String, Any>>
}
