/*
 * Loads the signed-in user's profile off the main thread. It copies the username, email and a
 * non-blank picture URL into Compose state and caches that URL in SharedPreferences. An exception,
 * a failed response or an empty body leaves every state unchanged.
 */
package com.melrelia.messagingapp.screens

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCurrentUserProfile(
    prefs: SharedPreferences,
    currentUserId: String,
    apiService: AuthApiService,
    cleanToken: String,
    currentUsername: MutableState<String>,
    currentEmail: MutableState<String>,
    currentUserProfilePic: MutableState<String>
) {
    try {
        // The call runs on the IO dispatcher, and the function resumes on the caller's context
        // before it writes Compose state.
        val response = withContext(Dispatchers.IO) {
            fetchCurrentUserProfile(
                apiService = apiService,
                cleanToken = cleanToken,
                currentUserId = currentUserId
            )
        }
        val profile = response.body()
        if (response.isSuccessful && profile != null) {
            currentUsername.value = profile.username
            currentEmail.value = profile.email
            // A null or blank URL is skipped, so the picture already shown stays. The cache key is
            // "profile_pic_" followed by the user id.
            profile.profile_picture_url?.takeIf { it.isNotBlank() }?.let { profilePicUrl ->
                currentUserProfilePic.value = profilePicUrl
                // Cache the picture URL per user
                prefs.edit().putString("profile_pic_$currentUserId", profilePicUrl).apply()
            }
        }
    } catch (error: Exception) {
        Log.e("ProfileHeader", "Failed to fetch current user profile", error)
    }
}
