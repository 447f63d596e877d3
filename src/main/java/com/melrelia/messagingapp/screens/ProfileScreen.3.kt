/*
 * Holds the profile screen's helpers. They open a content picker with an image MIME filter, write
 * values into caller-owned MutableState holders, run the profile save in a coroutine, and draw the
 * security credentials section. SecuritySection reads every input from hoisted MutableState
 * objects and writes typed text back through the field setters. It shows an error banner while
 * securityError is non-null. On click it hands the shared states to saveSecurityChanges. None of
 * these functions own state: they only read and assign what the caller passes in.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.ui.theme.coral
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.redFaint
import com.melrelia.messagingapp.ui.theme.slate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Profile screen helpers: image picking, field updates, launching the profile save
// and the security credentials section with its password inputs and save button.

private fun launchImagePicker(launcher: ManagedActivityResultLauncher<String, Uri?>) {
    launcher.launch("image/*")
}

/**
 * Assigning the value makes any composable that read this state recompose. These setters take
 * MutableState<String>, so they cannot accept the nullable MutableState<String?> error states used
 * by SecuritySection.
 */
private fun setFirstError(error: MutableState<String>, message: String) {
    error.value = message
}

private fun setSecondError(error: MutableState<String>, message: String) {
    error.value = message
}

private fun setThirdError(error: MutableState<String>, message: String) {
    error.value = message
}

private fun setFourthError(error: MutableState<String>, message: String) {
    error.value = message
}

private fun submitProfileChanges(
    scope: CoroutineScope,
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
    // launch returns at once, so the caller never waits for the save. Cancelling this scope also
    // cancels a save that is still running.
    scope.launch {
        saveProfileChanges(
            context,
            avatarUrl,
            givenName,
            surname,
            email,
            phone,
            password,
            authApi,
            authToken,
        )
    }
}

@Composable
private fun SecurityErrorText(message: String) {
    // Uses a fixed colour literal rather than a theme colour. The 12dp padding keeps the text off
    // the banner's rounded border.
    Text(
        message,
        modifier = Modifier.padding(12.dp),
        color = Color(0xFFB84240),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Writes the typed text back into the state. Without this, the field would keep showing the old
 * value.
 */
private fun setFirstField(field: MutableState<String>, value: String) {
    field.value = value
}

private fun setSecondField(field: MutableState<String>, value: String) {
    field.value = value
}

/**
 * The ColumnScope receiver means this can only be called inside a Column, which stacks the
 * heading, banner, fields and button in the order they are emitted.
 */
@Composable
private fun ColumnScope.SecuritySection(
    fieldColors: TextFieldColors,
    scope: CoroutineScope,
    authApi: AuthApiService,
    authToken: String,
    context: Context,
    securityError: MutableState<String?>,
    currentPasswordInput: MutableState<String>,
    newPasswordInput: MutableState<String>,
    givenName: MutableState<String>,
    surname: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String?>,
    securitySuccess: MutableState<Boolean>,
    avatarUrl: MutableState<String>,
    firstNameError: MutableState<String?>,
    lastNameError: MutableState<String?>,
) {
    Text(
        "Security Credentials",
        color = obsidian,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "Current password is required to change credentials.",
        color = slate,
        style = MaterialTheme.typography.bodySmall,
    )
    // The banner appears for any non-null value, so an empty string still draws an empty red box.
    // Null hides it.
    securityError.value?.let {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = redFaint,
            border = BorderStroke(1.dp, coral.copy(alpha = 0.3f)),
        ) {
            SecurityErrorText(it)
        }
    }
    // PasswordVisualTransformation only masks what is displayed. The state still holds the plain
    // text that is sent on save.
    OutlinedTextField(
        value = currentPasswordInput.value,
        onValueChange = { setFirstField(currentPasswordInput, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Current password") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors,
    )
    OutlinedTextField(
        value = newPasswordInput.value,
        onValueChange = { setSecondField(newPasswordInput, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("New password") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors,
    )
    // The lambda is rebuilt only when scope, authApi, authToken or context changes. The
    // MutableState objects are captured by reference, so their current values are read at click
    // time even though they are not keys.
    val onSaveSecurity = remember(scope, authApi, authToken, context) {
        {
            saveSecurityChanges(
                scope,
                givenName,
                surname,
                email,
                phone,
                newPasswordInput,
                currentPasswordInput,
                securityError,
                context,
                securitySuccess,
                avatarUrl,
                firstNameError,
                lastNameError,
                authApi,
                authToken,
            )
        }
    }
    // The button is clickable only while securitySuccess is true. When it is false, taps do
    // nothing and onSaveSecurity is not called.
    FamSafePrimaryButton(
        "Save Security Changes",
        onClick = onSaveSecurity,
        modifier = Modifier.fillMaxWidth(),
        enabled = securitySuccess.value,
    )
}
