/*
 * Holds Compose state helpers for the profile screen and the path that uploads a picked profile
 * image. Each reader returns a state's current value and each writer assigns it directly; the
 * selected index uses -1 when nothing is selected. A picked image goes from onImagePicked, which
 * launches a coroutine, to imagePickerUpload. That function drives the shared isSaving flag and
 * snackbar message while it reads a token from preferences, sends the image bytes as a multipart
 * request, and reports the result.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.melrelia.messagingapp.api.AuthApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Small state readers, writers and callbacks used by the profile composables.

private val emptyAction: () -> Unit = {}

/**
 * The initial -1 must match the value resetSelectedIndex writes, so that a reset returns the state
 * to its starting condition.
 */
private fun createSelectedIndexState(): MutableState<Int> = mutableStateOf(-1)

private fun readSelectedIndex(state: MutableState<Int>): Int = state.value

private fun setSelectedIndex(
    state: MutableState<Int>,
    value: Int
) {
    state.value = value
}

private fun resetSelectedIndex(state: MutableState<Int>) {
    setSelectedIndex(
        state = state,
        value = -1
    )
}

/**
 * The text readers are identical; reading state.value inside a composable makes that composable
 * recompose when the value changes.
 */
private fun readText1(state: MutableState<String>): String = state.value

private fun readText2(state: MutableState<String>): String = state.value

private fun readText3(state: MutableState<String>): String = state.value

private fun readText4(state: MutableState<String>): String = state.value

private fun readText5(state: MutableState<String>): String = state.value

private fun readText6(state: MutableState<String>): String = state.value

private fun readText7(state: MutableState<String>): String = state.value

private fun readText8(state: MutableState<String>): String = state.value

private fun readText9(state: MutableState<String>): String = state.value

private fun readText10(state: MutableState<String>): String = state.value

/**
 * Each flag reader pairs with a writer that assigns the value as given, with no checks.
 */
private fun readFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag1(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readText11(state: MutableState<String>): String = state.value

/**
 * A null uri does nothing; otherwise the suspend upload runs in a coroutine launched on the given
 * scope, so this callback returns at once.
 */
private fun onImagePicked(
    scope: CoroutineScope,
    storageKey: String,
    preferences: SharedPreferences,
    context: Context,
    snackbarMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    authApiService: AuthApiService,
    savedProfileCheckSuffix: String,
    uri: Uri?
) {
    val pickedUri = uri
    if (pickedUri != null) {
        scope.launch {
            imagePickerUpload(
                storageKey,
                pickedUri,
                preferences,
                context,
                snackbarMessage,
                isSaving,
                authApiService,
                savedProfileCheckSuffix
            )
        }
    }
}

/**
 * Dismissing sets the index back to -1, the same value a fresh state holds.
 */
private fun dismissSelectedIndex(selectedImageIndex: MutableState<Int>) {
    resetSelectedIndex(selectedImageIndex)
}

suspend fun imagePickerUpload(
    storageKey: String,
    uri: Uri,
    preferences: SharedPreferences,
    context: Context,
    snackbarMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    authApiService: AuthApiService,
    savedProfileCheckSuffix: String
) {
    try {
        // isSaving turns on before any early exit. The finally block turns it off on every path,
        // including the return taken when no token is found.
        isSaving.value = true
        snackbarMessage.value = "Uploading image..."

        // Get the auth token from the shared preferences
        val sharedPref = preferences
        var authToken: String? = null
        // The value stored under the caller-supplied key may be missing. In that case it stays
        // null here and is sent as an empty string.
        var apiSecret: String? = sharedPref.getString(savedProfileCheckSuffix, null)

        authToken = sharedPref.getString("auth-token", null)

        if (authToken == null) {
            snackbarMessage.value = "No authentication found - please log in"
            isSaving.value = false
            return
        }

        // Read the image bytes from the URI
        val inputStream = context.contentResolver.openInputStream(uri)
        // openInputStream can return null; then fileBytes is null and the user sees "Failed to
        // read image file". The use block closes the stream after reading.
        val fileBytes = inputStream?.use { it.readBytes() }

        if (fileBytes != null) {
            // Get filename from URI
            val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "profile_image.jpg"

            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
                "file", fileName, fileBytes.toRequestBody(
                    "image/*".toMediaTypeOrNull()
                )
            ).build()

            val response =
                authApiService.uploadProfileImage(authToken, apiSecret.orEmpty(), requestBody)

            // Success needs both an HTTP 2xx status and a body whose ok is true. For example, a
            // 200 response with ok false shows "Failed to upload image: 200".
            if (response.isSuccessful && response.body()?.ok == true) {
                snackbarMessage.value = "Image uploaded successfully!"
            } else {
                snackbarMessage.value = "Failed to upload image: ${response.code()}"
            }
        } else {
            snackbarMessage.value = "Failed to read image file"
        }

    } catch (e: Exception) {
        // Exceptions from reading the file or making the network call end up here, and their
        // message replaces the snackbar text.
        snackbarMessage.value = "Error uploading image: ${e.message}"
    } finally {
        isSaving.value = false
    }
}
