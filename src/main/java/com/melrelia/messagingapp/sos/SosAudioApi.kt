/*
 * Declares the Retrofit endpoints for uploading a SOS audio clip and for fetching the emergency
 * recipients it goes to. The client that create builds uses AuthHttp.base as it is, so it does not
 * get the extra 15-second call timeout that SosApi adds, and it reads bodies with Gson.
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

/**
 * SOS audio client: `/recipients` lists who the clip goes to,
 * `/` uploads the clip.
 */
interface SosAudioApi {

    /**
     * Returns Response<Unit>, so only the status code shows whether the upload succeeded.
     */
    @POST("api/sos-audio")
    suspend fun upload(
        @Header("Authorization") auth: String,
        @Body body: SosUpload,
    ): Response<Unit>

    /** Emergency recipients for this sender. */
    @GET("api/sos-audio/recipients")
    suspend fun guardians(
        @Header("Authorization") auth: String,
    ): Response<SosRecipients>

    companion object {
        fun create(): SosAudioApi =
            Retrofit.Builder()
                .client(AuthHttp.base)
                .baseUrl(AppConfig.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SosAudioApi::class.java)
    }
}
