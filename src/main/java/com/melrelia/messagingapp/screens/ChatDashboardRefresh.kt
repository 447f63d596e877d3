/*
 * Reloads dashboard state by fetching groups, friends, friend requests, stories and the latest
 * notice in sequence on the IO dispatcher, copying each result into the Compose state passed in. A
 * list is replaced only when its response succeeded with a body, so a failed step keeps the old
 * contents on screen. Group imports and friend history syncs are launched on the caller's scope
 * and are not awaited.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.FriendRequestDto
import com.melrelia.messagingapp.api.GroupDto
import com.melrelia.messagingapp.api.StoryDto
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.repository.ChatRepository
import com.melrelia.messagingapp.utils.ContactCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun refreshChatDashboard(
    groupList: SnapshotStateList<GroupDto>,
    friendList: SnapshotStateList<UserDto>,
    context: Context,
    currentUserId: String,
    friendRequests: SnapshotStateList<FriendRequestDto>,
    stories: SnapshotStateList<StoryDto>,
    apiService: AuthApiService,
    cleanToken: String,
    scope: CoroutineScope,
    chatRepository: ChatRepository,
    chatUpdateTrigger: MutableLongState,
    activeSystemNotice: MutableState<String?>
) {
    // Any exception here stops all later steps; for example, a network error while fetching groups
    // means friends, requests and stories are not refreshed either.
    try {
        // 1. Fetch Groups
        val groupRes = withContext(Dispatchers.IO) {
            fetchGroups(apiService, cleanToken)
        }
        if (groupRes.isSuccessful && groupRes.body() != null) {
            groupList.clear()
            groupList.addAll(groupRes.body()!!)
            for (group in groupList) {
                // One coroutine is started per group and none is awaited, so imports may finish
                // after this function returns.
                scope.launch {
                    importGroupConversation(chatRepository, group)
                }
            }
        }

        // 2. Fetch Friends & Contacts
        val friendRes = withContext(Dispatchers.IO) {
            fetchFriends(apiService, cleanToken)
        }
        if (friendRes.isSuccessful && friendRes.body() != null) {
            friendList.clear()
            // distinctBy keeps the first entry for each id, so a friend the server returns twice
            // is shown once.
            friendList.addAll(friendRes.body()!!.distinctBy { it.id })
            ContactCache.save(context, currentUserId, friendList.toList())
            friendList.forEach { friend ->
                scope.launch { syncFriendHistory(chatRepository, apiService, cleanToken, friend) }
            }
            // Writing the current time changes the value on every successful friend load, so
            // readers of the trigger see a new value each time.
            chatUpdateTrigger.longValue = System.currentTimeMillis()
        }

        // 3. Fetch Friend Requests
        val reqRes = withContext(Dispatchers.IO) {
            fetchFriendRequests(apiService, cleanToken)
        }
        if (reqRes.isSuccessful && reqRes.body() != null) {
            friendRequests.clear()
            // Only the first request from each sender is kept.
            friendRequests.addAll(reqRes.body()!!.distinctBy { it.sender_id })
        }

        // 4. Fetch Stories
        val storiesRes = withContext(Dispatchers.IO) {
            fetchStories(apiService, cleanToken)
        }
        if (storiesRes.isSuccessful && storiesRes.body() != null) {
            stories.clear()
            stories.addAll(storiesRes.body()!!)
        }

        // 5. Fetch Latest Notice
        try {
            val noticeRes = withContext(Dispatchers.IO) {
                fetchNotice(apiService, cleanToken)
            }
            if (noticeRes.isSuccessful && noticeRes.body() != null) {
                val msg = noticeRes.body()!!.message
                // A blank message leaves any notice already shown unchanged.
                if (msg.isNotBlank()) {
                    activeSystemNotice.value = msg
                }
            }
        } catch (e: Exception) {
            Log.e("Notice", "Failed to fetch notice", e)
        }

    } catch (e: Exception) {
        e.printStackTrace()
    }
}
