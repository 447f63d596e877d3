package com.melrelia.messagingapp.viewmodels

import java.util.concurrent.CancellationException

/**
 * Runs a management mutation. On success the active child's apps and categories are
 * reloaded; on failure an error is shown if that child is still active.
 */
internal suspend fun ControlsViewModel.managementMutation(child: String, action: suspend () -> Boolean) {
    try {
        val ok = action()
        // check throws when the backend rejects the save, so a false result takes the same error
        // path as an exception.
        check(ok)
        if (_activeChildId.value == child) {
            fetchAppsForChild(child)
            fetchCategories(child)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is never reported as a failed save.
        throw e
    } catch (e: Exception) {
        if (_activeChildId.value == child) _error.value = "Could not save app management. Reload and try again."
    } finally {
        // The busy flag is cleared on every outcome, including cancellation.
        _managementBusy.value = false
    }
}
