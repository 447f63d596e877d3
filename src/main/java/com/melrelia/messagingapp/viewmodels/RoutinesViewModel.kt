/*
 * Keeps one child's routines as an editable draft next to the last copy the server returned, and
 * exposes both through a single state flow. The load and save functions call RoutineApi and merge
 * each reply into the state. After either one finds a pending command, a poll refreshes only the
 * command status. Every local edit goes through one helper that clears server feedback. Copying to
 * another child is staged in memory and applied by the target's next successful load.
 */
package com.melrelia.messagingapp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrelia.messagingapp.routines.RoutineActionDto
import com.melrelia.messagingapp.routines.RoutineApi
import com.melrelia.messagingapp.routines.RoutineDto
import com.melrelia.messagingapp.routines.RoutineIssueDto
import com.melrelia.messagingapp.routines.RoutinePublishDto
import com.melrelia.messagingapp.routines.copyRoutinesForChild
import com.melrelia.messagingapp.routines.duplicateAction
import com.melrelia.messagingapp.routines.routineTemplate
import com.melrelia.messagingapp.routines.validateRoutines
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * State and actions for the routine editor. One child's routines are loaded
 * at a time; the list is a working draft until the parent explicitly saves.
 * Every edit clears the error and the issues reported by the server.
 */
class RoutinesViewModel(
    private val api: RoutineApi = RoutineApi.create(),
    private val token: String,
    /** Categories available to a child, used when copying routines to it. */
    private val categoriesFor: suspend (String) -> List<Pair<String, String>> = { emptyList() },
    private val scopeOverride: CoroutineScope? = null,
) : ViewModel() {

    // Every change replaces the whole value through copy, so collectors always see a complete
    // state.
    private val _state = MutableStateFlow(RoutinesUiState())
    val state: StateFlow<RoutinesUiState> = _state.asStateFlow()

    // The load function cancels both jobs, and poll cancels only the earlier poll. Coroutines
    // started by save and prepareCopy are not tracked here.
    private var loadJob: Job? = null
    private var pollJob: Job? = null

    // Copy staged for a child (target id to routines and notice); the next
    // successful load uses it when the child matches and always clears it.
    private var pendingCopy: Pair<String, Pair<List<RoutineDto>, String>>? = null

    // When scopeOverride is given, every coroutine here runs in it instead of viewModelScope, so
    // clearing the view model does not cancel them.
    private val scope
        get() = scopeOverride ?: viewModelScope

    // The header is rebuilt from the token on each access.
    private val auth get() = RoutineApi.bearer(token)

    // A blank id resets to an empty state with nothing loading. Any other id starts from a fresh
    // state, so the previous child's draft, errors and copy notice are dropped.
    fun load(childId: String) {
        loadJob?.cancel()
        pollJob?.cancel()
        if (childId.isBlank()) {
            _state.value = RoutinesUiState()
            return
        }
        _state.value = RoutinesUiState(childId = childId, loading = true)
        loadJob = scope.launch {
            try {
                val response = api.get(auth, childId)
                // Switching children while a load is in flight must not let
                // the old child's timeline bleed into the new page.
                if (_state.value.childId != childId) return@launch
                // The 403 message is specific, and other failure codes are shown with their
                // number.
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // For example, with a copy staged for child "b", load("b") uses the copied
                    // routines as the draft and selects the first one. A successful load("a")
                    // ignores the copy and still discards it.
                    val copy = pendingCopy?.takeIf { (target, _) -> target == childId }?.second
                    pendingCopy = null
                    _state.value = _state.value.copy(
                        loading = false,
                        saved = body,
                        draft = copy?.first ?: body.routines,
                        timezone = body.timezone,
                        selectedId = (copy?.first ?: body.routines).firstOrNull()?.id,
                        copyNotice = copy?.second,
                    )
                    // A null command or any other state gives no poll.
                    if (body.command?.state in setOf("requested", "queued", "delivered")) poll(childId)
                } else {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = if (response.code() == 403)
                            "You can only manage routines for children you're paired with."
                        else "Could not load routines (${response.code()}).",
                    )
                }
            } catch (error: CancellationException) {
                // This is rethrown so that a load cancelled by a newer load does not write its
                // error into the new child's state.
                throw error
            } catch (_: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = "Could not load routines. Check your connection.",
                )
            }
        }
    }

    // The error and issues are cleared after the update runs, so no edit can keep them.
    private fun edit(update: (RoutinesUiState) -> RoutinesUiState) {
        _state.value = update(_state.value).copy(error = null, issues = emptyList())
    }

    fun select(id: String) = edit { it.copy(selectedId = id) }

    fun setTimezone(zone: String) = edit { it.copy(timezone = zone) }

    // The new routine is appended and becomes the selected one.
    fun addRoutine(template: String, categories: List<Pair<String, String>>) {
        val routine = routineTemplate(template, categories)
        edit { it.copy(draft = it.draft + routine, selectedId = routine.id) }
    }

    // If no routine has this id, the draft is unchanged.
    fun updateRoutine(routine: RoutineDto) = edit { state ->
        state.copy(draft = state.draft.map { if (it.id == routine.id) routine else it })
    }

    // Selection moves to the first remaining routine even if a different one was selected. It
    // becomes null when the draft is empty.
    fun deleteRoutine(id: String) = edit { state ->
        state.copy(
            draft = state.draft.filterNot { it.id == id },
            selectedId = state.draft.firstOrNull { it.id != id }?.id,
        )
    }

    // An action with the same id is replaced, and a new id is added. The list is then sorted by
    // start, and the stable sort keeps the newer action after others with an equal start.
    fun upsertAction(routineId: String, action: RoutineActionDto) = edit { state ->
        state.copy(draft = state.draft.map { routine ->
            if (routine.id != routineId) routine
            else routine.copy(actions = (routine.actions.filterNot { it.id == action.id } + action)
                .sortedBy { it.start })
        })
    }

    // This call has one argument, so it resolves to the imported top-level duplicateAction, not to
    // this two-parameter member.
    fun duplicateAction(routineId: String, action: RoutineActionDto) =
        upsertAction(routineId, duplicateAction(action))

    fun deleteAction(routineId: String, actionId: String) = edit { state ->
        state.copy(draft = state.draft.map { routine ->
            if (routine.id != routineId) routine
            else routine.copy(actions = routine.actions.filterNot { it.id == actionId })
        })
    }

    /** Throw away unsaved edits, including a copied timeline, and return to
     *  the last saved routines. */
    fun discard() = edit { state ->
        state.copy(draft = state.saved?.routines ?: emptyList(),
            timezone = state.saved?.timezone ?: "device",
            copyNotice = null)
    }

    /**
     * Stage a copy of the current draft for another child. The draft is taken
     * when this is called; the copy is applied on the target child's next load.
     */
    fun prepareCopy(targetChild: String, targetName: String, sourceName: String, onReady: () -> Unit) {
        // Edits made after this call are not part of the copy.
        val snapshot = _state.value
        scope.launch {
            // If the category lookup fails, the copy still goes ahead with no categories.
            val categories = try { categoriesFor(targetChild) } catch (_: Throwable) { emptyList() }
            val (routines, skipped) = copyRoutinesForChild(snapshot.draft, categories)
            // A later call replaces this one, so only one copy is staged at a time.
            pendingCopy = targetChild to (routines to ("Copied from $sourceName for $targetName. " +
                "Nothing is saved until you press Save." +
                if (skipped.isEmpty()) "" else " Not copied: ${skipped.joinToString("; ")}."))
            // Calling load for the target from onReady makes sure the copy is staged before that
            // load reads pendingCopy.
            onReady()
        }
    }

    // This only reads the state, so issues from the server stay as they are.
    fun localIssues(categoryPackages: (String) -> Set<String>): List<String> =
        validateRoutines(_state.value.asSet, categoryPackages)

    fun save() {
        val state = _state.value
        // Save silently does nothing if no child is set, a save is running, or nothing has been
        // loaded yet.
        val childId = state.childId ?: return
        if (state.saving) return
        val saved = state.saved ?: return
        // The saving flag is set before launching, so a second tap returns at the check above.
        _state.value = state.copy(saving = true, error = null, issues = emptyList())
        scope.launch {
            try {
                // The version comes from the last load or save. A 409 reply is shown below as a
                // conflict.
                val response = api.publish(auth, childId,
                    RoutinePublishDto(saved.version, state.timezone, state.draft))
                // If the child changed while the save was running, the reply is dropped.
                if (_state.value.childId != childId) return@launch
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val current = _state.value
                    // Edits made while the save was in flight are kept over the server reply.
                    val edited = current.draft != state.draft || current.timezone != state.timezone
                    _state.value = current.copy(
                        saving = false,
                        saved = body,
                        timezone = if (edited) current.timezone else body.timezone,
                        draft = if (edited) current.draft else body.routines,
                        copyNotice = null,
                    )
                    poll(childId)
                } else if (response.code() == 409) {
                    _state.value = _state.value.copy(
                        saving = false,
                        error = "These routines were changed somewhere else. Reload to see the latest version before saving.",
                    )
                } else if (response.code() == 422) {
                    // Validation failures go into issues, not error.
                    _state.value = _state.value.copy(
                        saving = false,
                        issues = parseIssues(response.errorBody()?.string()),
                    )
                } else {
                    _state.value = _state.value.copy(
                        saving = false,
                        error = "Could not save routines (${response.code()}).",
                    )
                }
            } catch (error: CancellationException) {
                // This is rethrown so that a cancelled save does not report a failure.
                throw error
            } catch (_: Exception) {
                _state.value = _state.value.copy(
                    saving = false,
                    error = "Could not save routines. Nothing was changed on the phone.",
                )
            }
        }
    }

    /** Check the server every 3 seconds, up to 40 times, while the last
     *  command is still pending, and update the saved command status. */
    private fun poll(child: String) {
        pollJob?.cancel()
        pollJob = scope.launch {
            // At 3000 ms per round, polling lasts at most about 120 seconds.
            repeat(40) {
                delay(3000)
                // A failed request or empty body skips this round but does not stop polling.
                val latest = runCatching { api.get(auth, child).body() }.getOrNull() ?: return@repeat
                if (_state.value.childId != child) return@launch
                val saved = _state.value.saved
                // Only the command and last_applied fields are replaced, and a null saved stays
                // null.
                _state.value = _state.value.copy(saved = saved?.copy(
                    command = latest.command,
                    last_applied = latest.last_applied,
                ))
                // A null command also ends polling.
                if (latest.command?.state !in setOf("requested", "queued", "delivered")) return@launch
            }
        }
    }

    // Any failure, including a null body, for which Gson returns null, gives one generic message.
    private fun parseIssues(body: String?): List<String> =
        try { Gson().fromJson(body, IssueBody::class.java).issues.map { it.message } }
        catch (_: Throwable) { listOf("The server rejected these routines.") }

    // This is the shape of the 422 error body: a list of issues whose messages are shown.
    private data class IssueBody(val issues: List<RoutineIssueDto> = emptyList())
}
