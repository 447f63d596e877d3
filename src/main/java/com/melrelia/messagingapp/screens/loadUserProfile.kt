/*
 * Loads one user's profile into Compose state holders owned by the caller. It raises the loading
 * flag and clears old errors, runs the request on the IO dispatcher, then copies the profile and
 * its three flags into separate states, or sets an error message instead.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserProfileDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadUserProfile(
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    apiService: AuthApiService,
    token: String,
    userId: String,
    profile: MutableState<UserProfileDto?>,
    storeLocationHistory: MutableState<Boolean>,
    isMuted: MutableState<Boolean>,
    isBanned: MutableState<Boolean>
) {
    try {
        isLoading.value = true
        errorMessage.value = null
        val response = withContext(Dispatchers.IO) {
            apiService.getUserProfile("Bearer $token", userId)
        }
        // A successful status with a null body is treated as a failure, so a previously loaded
        // profile and its flags are kept rather than cleared.
        if (response.isSuccessful && response.body() != null) {
            profile.value = response.body()
            // A null flag field in the profile reads as false.
            storeLocationHistory.value = profile.value?.store_location_history ?: false
            isMuted.value = profile.value?.is_muted ?: false
            isBanned.value = profile.value?.is_banned ?: false
        } else {
            errorMessage.value = "Failed to load profile details"
        }
    } catch (e: Exception) {
        errorMessage.value = "Network error: ${e.message}"
    } finally {
        // Runs after success, failure or an exception, so the loading flag is never left raised.
        isLoading.value = false
    }
}
