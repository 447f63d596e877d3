/*
 * Suspend callable that inserts the group from a Retrofit response at the front of a
 * Compose-observed list; the scope argument goes unused.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrelia.messagingapp.api.GroupDto
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

class AddGroupToListEffect(
    private val groupList: SnapshotStateList<GroupDto>,
    private val res: Response<GroupDto>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The !! throws a NullPointerException when the body is null, as it is for an unsuccessful
        // response.
        groupList.add(0, res.body()!!)
    }
}
