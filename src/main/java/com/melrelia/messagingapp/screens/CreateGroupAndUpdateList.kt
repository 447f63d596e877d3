/*
 * Creates a group on the server using the bearer token. Only when the response succeeds with a
 * body does it hand that response and the observable group list to AddGroupToListEffect on the
 * main dispatcher. Any exception is logged and swallowed, so callers get no error signal.
 */
package com.melrelia.messagingapp.screens

import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.CreateGroupRequest
import com.melrelia.messagingapp.api.GroupDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createGroupAndUpdateList(
    apiService: AuthApiService,
    cleanToken: String,
    nameToCreate: String,
    membersToAdd: List<String>,
    groupList: SnapshotStateList<GroupDto>
) {
    try {
        val res = apiService.createGroup(
            "Bearer $cleanToken",
            CreateGroupRequest(nameToCreate, membersToAdd)
        )
        if (res.isSuccessful && res.body() != null) {
            // The effect is built from the list and response, then invoked with the
            // main-dispatcher coroutine scope as its argument.
            withContext(Dispatchers.Main) { AddGroupToListEffect(groupList, res)(this) }
        }
    } catch (e: Exception) {
        Log.e("Group", "Create group error", e)
    }
}
