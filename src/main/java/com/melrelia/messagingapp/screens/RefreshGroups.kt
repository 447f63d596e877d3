/*
 * Reloads the group list from the server on the IO dispatcher and replaces the Compose list only
 * when a response succeeds with a body.
 */
package com.melrelia.messagingapp.screens

import android.util.Log

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.GroupDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshGroups(
    groupList: SnapshotStateList<GroupDto>,
    apiService: AuthApiService,
    cleanToken: String
) {
    try {
        val groupsResponse = withContext(Dispatchers.IO) { fetchGroups(apiService, cleanToken) }
        // On an error status, a null body or an exception, the existing groups stay as they were.
        // Exceptions are logged and not rethrown.
        if (groupsResponse.isSuccessful && groupsResponse.body() != null) {
            groupList.clear()
            groupList.addAll(groupsResponse.body()!!)
        }
    } catch (e: Exception) {
        Log.e("Groups", "Failed to refresh groups on creation", e)
    }
}
