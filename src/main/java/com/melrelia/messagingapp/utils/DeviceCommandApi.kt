/*
 * Retrofit endpoints that fetch a user's latest device command and post an acknowledgement for a
 * command id; each takes the Authorization header and returns the raw Response, so callers check
 * the status.
 */
package com.melrelia.messagingapp.utils

import com.melrelia.messagingapp.api.DeviceCommandStatusDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface DeviceCommandApi {
    @GET("api/users/{id}/device-commands/latest")
    suspend fun latest(
        @Header("Authorization") auth: String,
        @Path("id") owner: String,
    ): Response<DeviceCommandStatusDto>

    @POST("api/device-commands/{id}/ack")
    suspend fun ack(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: CommandAckBody,
    ): Response<Any>
}
