/*
 * Saves the profile by building a map from five Compose states and sending it through
 * sendProfileUpdate. The saving flag is raised first and lowered in finally, so it returns to
 * false on success, on an unsuccessful response and on an exception.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveProfile(
    context: Context,
    isSavingDelegate: MutableState<Boolean>,
    bioDelegate: MutableState<String>,
    phoneNumberDelegate: MutableState<String>,
    profilePictureUrlDelegate: MutableState<String>,
    usernameDelegate: MutableState<String>,
    emailDelegate: MutableState<String>,
    apiService: AuthApiService,
    cleanToken: String
) {
    isSavingDelegate.value = true
    try {
        val body = mapOf(
            "bio" to bioDelegate.value,
            "phone_number" to phoneNumberDelegate.value,
            "profile_picture_url" to profilePictureUrlDelegate.value,
            "username" to usernameDelegate.value,
            "email" to emailDelegate.value
        )
        // The request runs on the IO dispatcher, while the toasts and state writes stay on the
        // caller's context.
        val response = withContext(Dispatchers.IO) {
            sendProfileUpdate(apiService, cleanToken, body)
        }
        // An unsuccessful response shows no toast; only a thrown exception reaches the error
        // toast.
        if (response.isSuccessful) {
            Toast.makeText(context, "Profile updated!", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Error updating", Toast.LENGTH_SHORT).show()
    } finally {
        isSavingDelegate.value = false
    }
}
