/*
 * Fetches the user's device restrictions over REST, then applies them and reconciles the device
 * lock. The result is applied only if the user and socket in SocketManager are unchanged after the
 * request, so a late reply for an older session is dropped. Missing rules in the body fall back to
 * a default-constructed DeviceRestrictionsDto, and the expected revision is passed through to
 * AppBlockManager.
 */
package com.melrelia.messagingapp.api

import android.content.Context
import android.util.Log
import com.melrelia.messagingapp.services.RestrictionEnforcer
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.AppConfig
import io.socket.client.Socket
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal suspend fun refreshDeviceSchedules(
    cleanToken: String,
    userId: String,
    connectedSocket: Socket,
    appContext: Context?,
    expectedDeviceRevision: Long
) {
    try {
        // One-off Retrofit client built on AuthHttp.base.
        val retrofit = Retrofit.Builder()
            .client(AuthHttp.base)
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            
        val service = retrofit.create(AuthApiService::class.java)
        val response = service.getDeviceRestrictions("Bearer $cleanToken", userId)
        // Only apply the result if the session and socket are still the ones that asked
        if (response.isSuccessful &&
            SocketManager.currentUserId == userId &&
            SocketManager.socket === connectedSocket
        ) {
            response.body()?.let { payload ->
                AppBlockManager.applyDeviceRestrictions(
                    userId,
                    payload.rules ?: DeviceRestrictionsDto(),
                    expectedDeviceRevision
                )
            }
            // The lock is reconciled even when the body is null, as long as the response succeeded
            // and the session still matches.
            appContext?.let { RestrictionEnforcer.reconcileDeviceLock(it) }
        }
    } catch (e: Exception) {
        // Network or parsing failures are only logged as a warning.
        Log.w("SocketManager", "Could not refresh device schedules", e)
    }
}
