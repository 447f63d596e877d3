/*
 * Draws one user card in a lazy list of search results, and one instance serves every index. For
 * each index it reads the user, checks whether a request to them is pending, and wraps a
 * ChatUserRow in a white rounded, bordered card. The row receives the same scope, service, token
 * and shared state objects as this instance.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.ui.theme.designLine
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one user card of the search results in a lazy list; one instance serves every index.
 */
class UserItemContent(
    private val items: List<UserDto>,
    private val pendingSentRequests: SnapshotStateList<String>,
    private val coroutineScope: CoroutineScope,
    private val apiService: AuthApiService,
    private val cleanToken: String,
    private val selectedChatUserId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if the index is beyond the list this instance was built with.
        val user = items[index]
        // Reading the snapshot list during composition means a change to the pending list
        // recomposes this card.
        val isPending = pendingSentRequests.contains(user.id)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = androidx.compose.ui.graphics.Color.White,
            border = BorderStroke(1.dp, designLine),
            shadowElevation = 2.dp,
        ) {
            // The pending list itself is passed on as well as the flag, so the row shares the same
            // state object.
            ChatUserRow(
                user,
                isPending,
                coroutineScope,
                apiService,
                cleanToken,
                selectedChatUserId,
                pendingSentRequests,
            )
        }
    }
}
