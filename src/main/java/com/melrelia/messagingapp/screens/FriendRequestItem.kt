/*
 * Draws one friend-request entry of a lazy list. The composable invoke takes the item at the given
 * index as a FriendRequestDto and shows FriendRequestCardContent inside a white rounded Surface
 * with a faint obsidian border. It passes along the coroutine scope, API service, token,
 * selected-chat state and request list that the instance holds.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.FriendRequestDto
import com.melrelia.messagingapp.ui.theme.obsidian

import kotlinx.coroutines.CoroutineScope

class FriendRequestItem(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val apiService: AuthApiService,
    private val cleanToken: String,
    private val selectedChatUserId: androidx.compose.runtime.MutableState<String?>,
    private val friendRequests: SnapshotStateList<FriendRequestDto>
) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException if the item at this index is not a FriendRequestDto.
        val req = items[index] as FriendRequestDto
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = Color.White,
            border = BorderStroke(1.dp, obsidian.copy(alpha = 0.07f))
        ) {
            FriendRequestCardContent(
                request = req,
                scope = this@FriendRequestItem.scope,
                apiService = apiService,
                cleanToken = cleanToken,
                selectedChatUserId = selectedChatUserId,
                friendRequests = friendRequests
            )
        }
    }
}
