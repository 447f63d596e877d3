/*
 * Sends the user's location-history choice to the server and flips the Compose state back on the
 * main thread if the call fails or throws. The request itself runs on the caller's dispatcher, and
 * success leaves the state untouched.
 */
package com.melrelia.messagingapp.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.ToggleHistoryRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveLocationHistory(
    apiService: AuthApiService,
    token: String,
    isChecked: Boolean,
    userId: String,
    storeLocationHistory: MutableState<Boolean>
) {
    val success = try {
        val response = apiService.toggleLocationHistory(
            "Bearer $token",
            ToggleHistoryRequest(isChecked, userId)
        )
        response.isSuccessful
    } catch (e: Exception) {
        // Only the exception's class name is logged, not its message.
        Log.w("LocationHistory", "History preference not saved: ${e.javaClass.simpleName}")
        false
    }
    // Revert the switch when the server did not store the new preference
    if (!success) {
        withContext(Dispatchers.Main) {
            // For example, isChecked true with a non-2xx reply sets the state to false.
            storeLocationHistory.value = !isChecked
        }
    }
}
