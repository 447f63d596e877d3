package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.UserDto

/** Row click → open chat */
internal class DashboardUserChatClick(
    private val user: UserDto,
    private val selectedChatUserId: MutableState<String?>
) : (() -> Unit) {
    /** Row click → open chat */
    override fun invoke() {
        selectedChatUserId.value = user.id
    }
}
