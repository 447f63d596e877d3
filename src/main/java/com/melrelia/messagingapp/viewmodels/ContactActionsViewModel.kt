/*
 * Runs two one-shot network actions for one fixed user, an emergency alert and a GPS request, and
 * publishes their progress through a single state flow. Each action first checks its in-flight
 * flag and its inputs, then sets the flag synchronously and launches a coroutine that calls the
 * API. The coroutine writes one of three results into state: success, a message mapped from the
 * HTTP status, or a connection message. The finally block clears the flag on every exit path,
 * including cancellation. The factory builds instances without a scope override, so requests run
 * in viewModelScope.
 */
package com.melrelia.messagingapp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.EmergencyPingRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.Response

/**
 * Owns one-shot chat actions (SOS and GPS ping) for the selected user.
 *
 * Errors are translated to stable user-facing messages and never include authorization material.
 */
class ContactActionsViewModel(
    private val api: AuthApiService,
    token: String,
    private val userId: String,
    private val scopeOverride: CoroutineScope? = null
) : ViewModel() {
    // Normalizes the token so the "Bearer " prefix appears exactly once, whatever its case in the input.
    private val authorization = "Bearer ${token.trim().let { if (it.startsWith("Bearer ", ignoreCase = true)) it.substring(7).trim() else it }}"
    private val _state = MutableStateFlow(ContactActionsState())
    val state: StateFlow<ContactActionsState> = _state.asStateFlow()

    /**
     * Resolved on each launch; with no override, requests are tied to the ViewModel's lifetime and
     * cancelled when it is cleared.
     */
    private val scope: CoroutineScope get() = scopeOverride ?: viewModelScope

    /** Clears transient action feedback. */
    fun clearFeedback() {
        // Resets only the result fields; in-flight flags are untouched, so a running request still
        // blocks duplicates.
        _state.value = _state.value.copy(
            sosSent = false,
            gpsSent = false,
            sosFeedback = null,
            gpsFeedback = null
        )
    }

    /** Sends an emergency alert; duplicate calls are ignored while a request is in flight. */
    fun sendSos(message: String) {
        // Checked before input validation, so a call made during an in-flight request produces no
        // feedback at all.
        if (_state.value.sendingSos) return
        // Whitespace-only messages count as blank; valid ones are trimmed before sending.
        if (userId.isBlank() || message.isBlank()) {
            _state.value = _state.value.copy(sosFeedback = "Select a user and enter an alert message.")
            return
        }

        // Setting the flag before launch, not inside the coroutine, rejects a second call that
        // arrives before the coroutine starts.
        _state.value = _state.value.copy(sendingSos = true, sosSent = false, sosFeedback = null)
        scope.launch {
            try {
                val response = api.sendEmergencyPing(authorization, EmergencyPingRequest(userId, message.trim()))
                _state.value = _state.value.copy(
                    sosSent = response.isSuccessful,
                    sosFeedback = if (response.isSuccessful) null else failure(response, "SOS")
                )
            } catch (error: CancellationException) {
                // Preserve structured cancellation.
                throw error
            } catch (error: Exception) {
                // Thrown errors such as network failures leave sosSent false, since it was cleared
                // when the request began.
                _state.value = _state.value.copy(
                    sosFeedback = "Couldn't send SOS. Check your connection and try again."
                )
            } finally {
                _state.value = _state.value.copy(sendingSos = false)
            }
        }
    }

    /** Requests a GPS reading for the selected user; duplicate calls are ignored while a request is in flight. */
    @Suppress("unused")
    fun requestGpsPing() {
        if (_state.value.requestingGps) return
        if (userId.isBlank()) {
            _state.value = _state.value.copy(gpsFeedback = "Select a user before requesting GPS.")
            return
        }

        // Same pattern as sendSos: the flag is set synchronously and earlier GPS results are
        // cleared first.
        _state.value = _state.value.copy(requestingGps = true, gpsSent = false, gpsFeedback = null)
        scope.launch {
            try {
                val response = api.requestGpsPing(authorization, userId)
                _state.value = _state.value.copy(
                    gpsSent = response.isSuccessful,
                    gpsFeedback = if (response.isSuccessful) null else failure(response, "GPS ping")
                )
            } catch (error: CancellationException) {
                // Preserve structured cancellation.
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    gpsFeedback = "Couldn't request GPS. Check your connection and try again."
                )
            } finally {
                _state.value = _state.value.copy(requestingGps = false)
            }
        }
    }

    /**
     * Builds the message from the status code alone, never the response body; for example, 409
     * yields the offline message, while 500 with action "SOS" falls through to "Couldn't send SOS.
     * Please try again."
     */
    private fun failure(response: Response<*>, action: String): String = when (response.code()) {
        401 -> "Your session expired. Please sign in again."
        403 -> "You don't have permission to send this $action."
        404 -> "Couldn't send $action. The selected user or their device is unavailable."
        409 -> "The selected user's device is offline. Please try again when they reconnect."
        else -> "Couldn't send $action. Please try again."
    }

    class Factory(
        private val api: AuthApiService,
        private val token: String,
        private val userId: String
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: whatever modelClass is requested, a ContactActionsViewModel is
         * returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ContactActionsViewModel(api, token, userId) as T
        }
    }

}
