/*
 * Sends the chosen relation type and monitor flag to the server on the IO dispatcher, copies the
 * values the server returns into the screen state, then reloads the friend list to replace the
 * shown contact before calling the saved and dismiss callbacks. Any failure sets a feedback
 * message instead, and the saving flag is cleared on every exit path.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.PermissionUpdateRequest
import com.melrelia.messagingapp.api.UserDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves the selected permissions, then refreshes the contact from the contacts list
internal suspend fun savePermissions(
    apiService: AuthApiService,
    token:      String,
    userId:     String,
    selRelation: String,
    selMonitor:  Boolean,
    relationState:    MutableState<String>,
    monitorState:     MutableState<Boolean>,
    contactState:     MutableState<UserDto?>,
    saving:           MutableState<Boolean>,
    feedback:         MutableState<String>,
    onPermissionsSaved: (String, Boolean) -> Unit,
    onDismiss:          () -> Unit
) {
    try {
        val response = withContext(Dispatchers.IO) {
            apiService.updatePermissions(
                "Bearer $token",
                userId,
                PermissionUpdateRequest(selRelation, selMonitor)
            )
        }
        val body = response.body()
        // Only a 200 with a parsed body counts as saved; a 201, or a 200 with no body, goes to the
        // error branch, which shows the status code.
        if (response.code() == 200 && body != null) {
            // The state takes the server's returned values rather than the local selections.
            relationState.value = body.relation_type
            monitorState.value  = body.can_monitor

            // Refresh the contacts list to get the updated DTO
            val refreshed = try {
                withContext(Dispatchers.IO) { fetchFriends(apiService, token) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed refresh does not undo the save, and the contact keeps its old DTO.
                null
            }
            if (refreshed != null && refreshed.isSuccessful) {
                // If the user is absent from the refreshed list, contactState is left as it was.
                val user = refreshed.body()?.find { u -> u.id == userId }
                if (user != null) contactState.value = user
            }

            onPermissionsSaved(body.relation_type, body.can_monitor)
            onDismiss()
        } else {
            feedback.value = "Could not save permissions (${response.code()}). Please try again."
        }
    } catch (e: CancellationException) {
        throw e  // rethrow so cancellation is not swallowed
    } catch (e: Exception) {
        feedback.value = "Could not save permissions. Please try again."
    } finally {
        // This runs on success, on error and on cancellation alike.
        saving.value = false
    }
}
