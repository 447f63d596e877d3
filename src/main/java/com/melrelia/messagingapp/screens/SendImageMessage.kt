/*
 * Sends an already prepared image message to the open chat, choosing the selected group over the
 * selected user, then bumps a timestamp trigger so views observing it reload.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.melrelia.messagingapp.api.GroupDto
import com.melrelia.messagingapp.api.UserDto
import com.melrelia.messagingapp.local.ChatDatabaseHelper

import kotlin.jvm.internal.Ref

suspend fun sendImageMessage(
    imageMessage: String,
    selectedGroup: Ref.ObjectRef<MutableState<GroupDto?>>,
    selectedUser: Ref.ObjectRef<MutableState<UserDto?>>,
    dbHelper: ChatDatabaseHelper,
    chatUpdateTrigger: MutableLongState,
) {
    val isGroup = selectedGroup.element.value != null
    val targetId = if (isGroup) selectedGroup.element.value!!.id else selectedUser.element.value?.id.toString()
    sendMediaMessage(imageMessage, targetId, isGroup, dbHelper)
    // Writing the current time gives observers a new value to react to after each send.
    chatUpdateTrigger.value = System.currentTimeMillis()
}
