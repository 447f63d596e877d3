/*
 * Syncs message history for one friend, passing the friend's id and username. Failures other than
 * cancellation are logged and not rethrown.
 */
package com.melrelia.messagingapp.screens

import android.util.Log
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.repository.ChatRepository
import java.util.concurrent.CancellationException

internal suspend fun syncFriendHistory(
    repository: ChatRepository,
    apiService: AuthApiService?,
    cleanToken: String,
    friend: UserDto
) {
    try {
        // A null apiService makes the !! throw. The generic catch then logs it like any other
        // failure.
        repository.syncMessages(
            apiService!!,
            cleanToken,
            friend.id,
            false,
            friend.username
        )
    } catch (error: CancellationException) {
        // Let coroutine cancellation propagate
        throw error
    } catch (error: Exception) {
        Log.w("ChatDashboard", "Background history sync unavailable", error)
    }
}
