package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.ApiResult
import com.melrelia.messagingapp.api.AuthApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun profileMeta(
    givenName: MutableState<String>,
    surname: MutableState<String>,
    phone: MutableState<String?>,
    avatarUrl: MutableState<String>,
): JsonObject = buildJsonObject {
    put("phone", phone.value.orEmpty())
    put("displayName", "${givenName.value} ${surname.value}".trim())
    put("avatarUrl", avatarUrl.value)
}

/**
 * Saves the profile fields. The e-mail is sent as typed; [password] is the current password the
 * server asks for when the e-mail changes, and is left out when blank.
 */
internal suspend fun saveProfileChanges(
    context: Context,
    avatarUrl: MutableState<String>,
    givenName: MutableState<String>,
    surname: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String?>,
    password: MutableState<String?>,
    authApi: AuthApiService,
    authToken: String,
) {
    val result = authApi.updateProfile(
        token = authToken,
        meta = profileMeta(givenName, surname, phone, avatarUrl),
        currentPassword = password.value?.takeIf { it.isNotBlank() },
        email = email.value,
        name = null,
        newPassword = null,
    )
    val text = when (result) {
        is ApiResult.Success -> "Profile updated"
        is ApiResult.Error -> result.message
    }
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * Saves the name, e-mail and, when typed, a new password, all under the current password. Each
 * name must be filled in first. securitySuccess is false while the request runs, which disables
 * the save button, and the password fields are cleared once the server accepts the change.
 */
internal fun saveSecurityChanges(
    scope: CoroutineScope,
    givenName: MutableState<String>,
    surname: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String?>,
    newPasswordInput: MutableState<String>,
    currentPasswordInput: MutableState<String>,
    securityError: MutableState<String?>,
    context: Context,
    securitySuccess: MutableState<Boolean>,
    avatarUrl: MutableState<String>,
    firstNameError: MutableState<String?>,
    lastNameError: MutableState<String?>,
    authApi: AuthApiService,
    authToken: String,
) {
    firstNameError.value = if (givenName.value.isBlank()) "First name is required." else null
    lastNameError.value = if (surname.value.isBlank()) "Last name is required." else null
    if (firstNameError.value != null || lastNameError.value != null) return
    if (currentPasswordInput.value.isBlank()) {
        securityError.value = "Current password is required to change credentials."
        return
    }
    securitySuccess.value = false
    scope.launch {
        val result = authApi.updateProfile(
            token = authToken,
            meta = profileMeta(givenName, surname, phone, avatarUrl),
            currentPassword = currentPasswordInput.value,
            email = email.value,
            name = "${givenName.value} ${surname.value}".trim(),
            newPassword = newPasswordInput.value.takeIf { it.isNotBlank() },
        )
        when (result) {
            is ApiResult.Success -> {
                securityError.value = null
                currentPasswordInput.value = ""
                newPasswordInput.value = ""
                Toast.makeText(context, "Security changes saved", Toast.LENGTH_SHORT).show()
            }
            is ApiResult.Error -> securityError.value = result.message
        }
        securitySuccess.value = true
    }
}
