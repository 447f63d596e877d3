/*
 * Stores the given user's id in shared MutableState when called, so Compose code reading
 * selectedUserId sees the new selection.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.AdminUserDto

internal class SelectUserAction(
    private val user: AdminUserDto,
    private val selectedUserId: MutableState<String?>,
) : (() -> Unit) {
    override operator fun invoke() {
        selectedUserId.value = user.id
    }

}
