/*
 * Saves profile edits with an optional password change and reports failures through an
 * error-message state. It clears the old error, sends the five profile fields plus any non-blank
 * password keys, and on success copies username and email into the "original" states and empties
 * both password fields. The saving flag is reset in finally on every path.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun saveProfileWithPasswords(
    context: Context,
    isSavingDelegate: MutableState<Boolean>,
    errorMessageDelegate: MutableState<String?>,
    bioDelegate: MutableState<String>,
    phoneNumberDelegate: MutableState<String>,
    profilePictureUrlDelegate: MutableState<String>,
    usernameDelegate: MutableState<String>,
    emailDelegate: MutableState<String>,
    currentPasswordDelegate: MutableState<String>,
    newPasswordDelegate: MutableState<String>,
    apiService: AuthApiService,
    cleanToken: String,
    originalUsernameDelegate: MutableState<String>,
    originalEmailDelegate: MutableState<String>
) {
    isSavingDelegate.value = true
    errorMessageDelegate.value = null
    try {
        val bodyMap = mutableMapOf<String, String>(
            "bio" to bioDelegate.value,
            "phone_number" to phoneNumberDelegate.value,
            "profile_picture_url" to profilePictureUrlDelegate.value,
            "username" to usernameDelegate.value,
            "email" to emailDelegate.value
        )
        // A blank or whitespace-only field leaves its key out, so sending only a new password
        // omits currentPassword.
        if (currentPasswordDelegate.value.isNotBlank()) bodyMap["currentPassword"] = currentPasswordDelegate.value
        if (newPasswordDelegate.value.isNotBlank()) bodyMap["newPassword"] = newPasswordDelegate.value
        val response = withContext(Dispatchers.IO) {
            sendProfileUpdateWithPasswords(apiService, cleanToken, bodyMap)
        }
        if (response.isSuccessful) {
            originalUsernameDelegate.value = usernameDelegate.value
            originalEmailDelegate.value = emailDelegate.value
            currentPasswordDelegate.value = ""
            newPasswordDelegate.value = ""
            Toast.makeText(context, "Profile updated successfully!", Toast.LENGTH_SHORT).show()
        } else {
            // When the raw body contains "error", the text comes from that JSON field;
            // {"error":"Wrong password"} yields "Wrong password", and any other body gets the
            // password hint.
            val errorString = response.errorBody()?.string()
            val parsedError = if (errorString?.contains("error") == true) {
                JSONObject(errorString).optString("error", "Failed to update profile.")
            } else {
                "Update failed. Please check your current password."
            }
            errorMessageDelegate.value = parsedError
        }
    } catch (e: Exception) {
        // This also catches a JSONException thrown when the error body above is not valid JSON.
        errorMessageDelegate.value = "Network error: ${e.message}"
    } finally {
        isSavingDelegate.value = false
    }
}
