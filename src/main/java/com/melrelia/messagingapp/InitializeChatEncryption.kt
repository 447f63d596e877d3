/*
 * Registers chat encryption for the signed-in user, treating failure as non-fatal so the app
 * carries on.
 */
package com.melrelia.messagingapp

import android.util.Log
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.repository.ChatRepository
import java.util.concurrent.CancellationException

suspend fun initializeChatEncryption(
    activity: MainActivity,
    currentUserId: MutableState<String?>,
    authToken: MutableState<String?>,
) {
    val userId = currentUserId.value
    // A null or blank token or user id means nobody is signed in, so nothing is attempted.
    if (authToken.value.isNullOrBlank() || userId.isNullOrBlank()) return
    try {
        ChatRepository.get(activity, userId).initializeEncryption()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w(
            "ChatEncryption",
            "Key registration unavailable; encrypted sends will retry on connection",
        )
    }
}
