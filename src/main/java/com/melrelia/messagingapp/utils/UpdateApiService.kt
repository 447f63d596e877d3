package com.melrelia.messagingapp.utils

import retrofit2.http.GET

/**
 * The path is relative to the Retrofit base URL, and the call must run inside a coroutine.
 */
interface UpdateApiService {
    /** Fetch information about the latest available update. */
    @GET("api/update/check")
    suspend fun checkForUpdates(): UpdateInfo
}
