/*
 * Reloads friends and then pending friend requests from the server into Compose state lists,
 * running each call on the IO dispatcher. Each list is replaced only when its own call succeeds
 * with a body, so a failed call leaves the old contents. Friends are also cached per current user.
 */
package com.melrelia.messagingapp.screens

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.FriendRequestDto
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.utils.ContactCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshFriends(
    friendList: SnapshotStateList<UserDto>,
    context: Context,
    currentUserId: String,
    friendRequests: SnapshotStateList<FriendRequestDto>,
    apiService: AuthApiService,
    cleanToken: String
) {
    try {
        val friendsResponse = withContext(Dispatchers.IO) {
            fetchFriends(apiService, cleanToken)
        }
        if (friendsResponse.isSuccessful && friendsResponse.body() != null) {
            friendList.clear()
            // Duplicate ids keep their first entry, so ids a, b, a become a, b.
            val friends = friendsResponse.body()!!.distinctBy { it.id }
            friendList.addAll(friends)

            // Keep the local cache up to date
            ContactCache.save(context, currentUserId, friendList.toList())
        }

        val requestsResponse = withContext(Dispatchers.IO) {
            fetchFriendRequests(apiService, cleanToken)
        }
        if (requestsResponse.isSuccessful && requestsResponse.body() != null) {
            friendRequests.clear()
            friendRequests.addAll(requestsResponse.body()!!.distinctBy { it.sender_id })
        }
    } catch (e: Exception) {
        // Any exception, such as one from the friends call or the cache save, skips the rest,
        // including the requests fetch. It is printed and not rethrown.
        e.printStackTrace()
    }
}
