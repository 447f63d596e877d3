/*
 * Imports one group's conversation through the repository. Failures are non-fatal, so one bad
 * group does not stop the caller.
 */
package com.melrelia.messagingapp.screens

import android.util.Log
import com.melrelia.messagingapp.api.GroupDto
import com.melrelia.messagingapp.repository.ChatRepository
import java.util.concurrent.CancellationException

internal suspend fun importGroupConversation(
    repository: ChatRepository,
    grp: GroupDto
) {
    try {
        repository.importConversation(grp.id, true)
    } catch (error: CancellationException) {
        // Let coroutine cancellation propagate
        throw error
    } catch (error: Exception) {
        // Any other error is only logged as a warning, and the function then returns normally.
        Log.w("ChatDashboard", "Group conversation import skipped", error)
    }
}
