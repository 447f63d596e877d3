package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.UserDto

/** Remove contact trigger */
internal class DashboardRemoveContactClick(
    private val user: UserDto,
    private val removeContactError: MutableState<String?>,
    private val contactToRemove: MutableState<UserDto?>
) : (() -> Unit) {
    /** Remove contact trigger */
    override fun invoke() {
        removeContactError.value = null
        contactToRemove.value = user
    }
}
