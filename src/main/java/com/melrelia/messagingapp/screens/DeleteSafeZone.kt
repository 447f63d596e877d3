/*
 * Asks the API to delete a safe zone by its id, sending the token with a Bearer prefix.
 */
package com.melrelia.messagingapp.screens

import android.util.Log
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.SafeZoneDto

suspend fun deleteSafeZone(apiService: AuthApiService, cleanToken: String, zone: SafeZoneDto) {
    try {
        apiService.deleteSafeZone("Bearer $cleanToken", zone.id)
    } catch (e: Exception) {
        Log.e("SafeZone", "Failed to delete safe zone", e)
    }
}
