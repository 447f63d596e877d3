package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.UserDto

/** Search result click → open chat */
internal class DashboardSearchUserChatClick(
    private val user: UserDto,
    private val selectedChatUserId: MutableState<String?>
) : (() -> Unit) {
    /** Search result click → open chat */
    override fun invoke() {
        selectedChatUserId.value = user.id
    }
}
