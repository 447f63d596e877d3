/*
 * Suspend callable that posts the current alert text as a broadcast, authorised with a bearer
 * token; failures are logged, not rethrown.
 */
package com.melrelia.messagingapp.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

class GlobalAlertSender(
    private val apiService: AuthApiService,
    private val cleanToken: String,
    private val globalAlertTextState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The state is read when the effect runs, so the text sent is its value at that
            // moment.
            apiService.sendBroadcastAlert("Bearer $cleanToken", mapOf("message" to globalAlertTextState.value))
        } catch (e: Exception) {
            // Rethrowing cancellation lets the coroutine still stop when its scope is cancelled.
            if (e is CancellationException) throw e
            Log.e("GlobalAlert", "Failed to send broadcast", e)
        }
    }
}
