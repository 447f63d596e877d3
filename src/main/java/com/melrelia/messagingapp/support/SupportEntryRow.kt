package com.melrelia.messagingapp.support

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.melrelia.messagingapp.components.FamSafeSettingsRow

/** Settings entry into the support hub; names the unread replies the store knows of. */
@Composable
fun SupportEntryRow(userEmail: String, onClick: () -> Unit) {
    val state by SupportStore.state.collectAsState()
    val unread = state.unreadCount
    FamSafeSettingsRow(
        title = "Help & support",
        detail = when {
            unread == 1 -> "1 new reply from support"
            unread > 1 -> "$unread new replies from support"
            userEmail.isBlank() -> "FAQ and support tickets"
            else -> "FAQ and support tickets for $userEmail"
        },
        icon = Icons.Outlined.SupportAgent,
        onClick = onClick,
    )
}
