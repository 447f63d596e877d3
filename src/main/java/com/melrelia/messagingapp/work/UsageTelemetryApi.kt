/*
 * Declares the Retrofit endpoint that posts a list of usage rows to the owner's usage-telemetry
 * path. It builds the client on the configured base URL, using the shared AuthHttp.base HTTP
 * client and Gson conversion.
 */
package com.melrelia.messagingapp.work

import com.melrelia.messagingapp.api.AppUsageTelemetryDto
import com.melrelia.messagingapp.api.UsageTelemetryResponse
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Uploads the child's queued app-usage rows. Each row carries its own id, so a batch sent twice is
 * counted once.
 */
interface UsageTelemetryApi {
    /**
     * The owner id fills {id}. The caller passes the Authorization header whole, Bearer prefix
     * included.
     */
    @POST("api/users/{id}/usage-telemetry")
    suspend fun upload(
        @Header("Authorization") auth: String,
        @Path("id") owner: String,
        @Body logs: List<AppUsageTelemetryDto>,
    ): Response<UsageTelemetryResponse>

    companion object {
        // Builds a new Retrofit instance on every call; TelemetryUploadWorker calls it once per
        // run that has rows to send.
        fun create(): UsageTelemetryApi =
            Retrofit.Builder()
                .baseUrl(AppConfig.BASE_URL)
                .client(AuthHttp.base)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(UsageTelemetryApi::class.java)
    }
}
