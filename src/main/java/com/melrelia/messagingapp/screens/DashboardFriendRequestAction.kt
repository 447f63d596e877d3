package com.melrelia.messagingapp.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Send friend request */
internal class DashboardFriendRequestAction(
    private val pendingSentRequests: SnapshotStateList<String>,
    private val user: UserDto,
    private val apiService: AuthApiService,
    private val cleanToken: String
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            apiService.sendFriendRequest(
                "Bearer $cleanToken",
                mapOf("receiverId" to user.id)
            )
        }
        // Mark as sent once the request call has returned
        pendingSentRequests.add(user.id)
    }
}
