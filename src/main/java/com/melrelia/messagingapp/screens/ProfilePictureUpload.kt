/*
 * Uploads an image to Firebase Storage, then pushes its download link into Compose state, shared
 * preferences and the profile API, in that order. The uploading flag brackets the whole sequence
 * and is cleared in finally even on failure.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

suspend fun uploadProfilePicture(
    userId: String?,
    uri: Uri,
    prefs: SharedPreferences,
    context: Context,
    isUploadingAvatar: MutableState<Boolean>,
    profilePictureUrl: MutableState<String?>,
    apiService: AuthApiService,
    cleanToken: String
) {
    isUploadingAvatar.value = true
    try {
        // A millisecond timestamp makes each upload its own object under the user's folder.
        val storageRef = FirebaseStorage.getInstance().reference
            .child("avatars/$userId/${System.currentTimeMillis()}.jpg")
        storageRef.putFile(uri).await()
        val downloadUrl = storageRef.downloadUrl.await().toString()
        profilePictureUrl.value = downloadUrl
        prefs.edit().putString("profile_pic_$userId", downloadUrl).apply()
        withContext(Dispatchers.IO) {
            updateProfilePicture(apiService, cleanToken, downloadUrl)
        }
        Toast.makeText(context, "Avatar updated!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to upload avatar", Toast.LENGTH_SHORT).show()
    } finally {
        isUploadingAvatar.value = false
    }
}
