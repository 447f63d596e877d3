package com.melrelia.messagingapp.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.GlobalAlertRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a global alert built from the current title and message.
 *
 * @param context context used to show toasts
 * @param alertTitle MutableState holding the alert title, cleared on success
 * @param alertMessage MutableState holding the alert message, cleared on success
 * @param apiService API used to send the alert
 * @param cleanToken the Bearer token
 * @param isSendingAlert reset to false when sending ends
 */
suspend fun sendGlobalAlert(
    context: Context,
    alertTitle: MutableState<String>,
    alertMessage: MutableState<String>,
    apiService: AuthApiService,
    cleanToken: String,
    isSendingAlert: MutableState<Boolean>
) {
    try {
        // Values are read once here, so later edits are not sent.
        val request = GlobalAlertRequest(alertTitle.value, alertMessage.value)
        // The call runs on IO, and the code below resumes on the caller's dispatcher.
        val response = withContext(Dispatchers.IO) {
            apiService.sendGlobalAlert("Bearer $cleanToken", request)
        }
        if (response.isSuccessful) {
            Toast.makeText(context, "Alert Dispatched!", Toast.LENGTH_SHORT).show()
            // The fields are cleared only on success, so a failed send keeps the text for a retry.
            alertTitle.value = ""
            alertMessage.value = ""
        } else {
            Toast.makeText(context, "Failed to send alert", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Error sending alert", Toast.LENGTH_SHORT).show()
    } finally {
        // Resets the flag whatever the outcome, including exceptions.
        isSendingAlert.value = false
    }
}
