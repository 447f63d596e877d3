/*
 * Renders one user as a row with a clickable name and an Add button. Tapping the name builds a
 * DashboardUserChatClick from the user and the shared selectedChatUserId state, then invokes it.
 * Tapping Add launches a DashboardFriendRequestAction, which gets the shared pendingSentRequests
 * list, the API service and cleanToken. The caller supplies isPending, and it alone decides
 * whether the button is enabled, its colour (slate or cobalt) and its label.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ChatUserRow(
    user: UserDto,
    isPending: Boolean,
    scope: CoroutineScope,
    apiService: AuthApiService,
    cleanToken: String,
    selectedChatUserId: MutableState<String?>,
    pendingSentRequests: SnapshotStateList<String>
) {
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the name is clickable for opening a chat, so a tap on the button never also selects
        // the chat.
        Text(
            text = user.username,
            modifier = Modifier.clickable { DashboardUserChatClick(user, selectedChatUserId)() },
            color = obsidian,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The onClick guard and the enabled flag both read the same isPending value, so a pending
        // row neither accepts clicks nor starts a request.
        Button(
            onClick = {
                if (!isPending) {
                    // The action is invoked inside scope.launch, so it runs as a coroutine tied to
                    // the caller's scope rather than directly in the click callback.
                    scope.launch {
                        DashboardFriendRequestAction(pendingSentRequests, user, apiService, cleanToken)()
                    }
                }
            },
            enabled = !isPending,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isPending) slate else cobalt
            )
        ) {
            Text(
                text = if (isPending) "Pending" else "Add",
                color = Color.White,
                fontSize = 13.sp
            )
        }
    }
}
