/*
 * Holds the screen state for one group's members and admin actions, backed by REST calls through
 * the api service. load fetches the members and, if the current user is an admin among them, the
 * user's friends as contacts that can be added. Every member action goes through perform, which
 * runs one request and changes local state only when it succeeds. The busy flag guards loading and
 * the loading flag guards actions, so at most one piece of work runs at a time. Failures become
 * user-facing messages, preferring an "error" field in the response's JSON body.
 */
package com.melrelia.messagingapp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.GroupMemberDto
import com.melrelia.messagingapp.api.RoleUpdateRequest
import com.melrelia.messagingapp.api.UserDto
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import retrofit2.Response

class GroupDetailsViewModel(
    private val api: AuthApiService,
    token: String,
    private val groupId: String,
    private val currentUserId: String,
    private val scopeOverride: CoroutineScope? = null
) : ViewModel() {

    /**
     * The prefix check ignores case, so "bearer abc" is kept as it is, while "abc" becomes "Bearer
     * abc".
     */
    private val authorization = if (token.startsWith("Bearer ", true)) token else "Bearer $token"
    private val _state = MutableStateFlow(GroupDetailsState())
    val state: StateFlow<GroupDetailsState> = _state.asStateFlow()
    /**
     * An injected scope replaces viewModelScope for all launched work; Factory never passes one.
     */
    private val scope get() = scopeOverride ?: viewModelScope
    private var loadJob: Job? = null

    /**
     * Recomputed from the loaded members on each read, so it stays false until load succeeds and
     * lists the current user with role "admin" in any letter case.
     */
    private val isAdmin: Boolean
        get() = _state.value.members.any { it.id == currentUserId && it.role.equals("admin", true) }

    fun load() {
        if (_state.value.busy || loadJob?.isActive == true) return
        // Resetting exited lets a reload start from a clean state after an earlier delete or
        // leave.
        _state.value = _state.value.copy(busy = true, error = null, exited = false)
        loadJob = scope.launch {
            try {
                val members = api.getGroupMembers(authorization, groupId)
                val membersBody = members.body()
                if (members.isSuccessful && membersBody != null) {
                    // distinctBy keeps the first entry for each repeated id.
                    _state.value = _state.value.copy(members = membersBody.distinctBy { it.id })
                    // Contacts are fetched only for admins. If that call fails, the members stay
                    // set and only an error message is added.
                    if (isAdmin) {
                        val contacts = api.getFriends(authorization)
                        _state.value = if (contacts.isSuccessful && contacts.body() != null) {
                            _state.value.copy(contacts = contacts.body()!!.distinctBy { it.id })
                        } else {
                            _state.value.copy(error = "Could not load contacts for adding members. Please retry.")
                        }
                    }
                } else {
                    _state.value = _state.value.copy(error = apiError(members, "Could not load group members"))
                }
            } catch (err: CancellationException) {
                // Cancellation is rethrown so a cancelled job ends quietly instead of showing a
                // connection error.
                throw err
            } catch (_: Exception) {
                // The finally block after this clears both busy and loading on every outcome.
                _state.value = _state.value.copy(error = "Could not load group details. Check your connection and try again.")
            } finally { _state.value = _state.value.copy(busy = false, loading = false) }
        }
    }

    fun makeAdmin(memberId: String) {
        // Only existing non-admin members can be promoted. Requests for the user's own id or for
        // unknown ids are ignored.
        if (!isAdmin || memberId == currentUserId || _state.value.members.none { it.id == memberId && !it.role.equals("admin", true) }) return
        perform({ api.updateMemberRole(authorization, groupId, memberId, RoleUpdateRequest("admin")) }) { state ->
            state.copy(members = state.members.map { if (it.id == memberId) it.copy(role = "admin") else it })
        }
    }

    fun removeMember(memberId: String) {
        // Admins cannot remove themselves or other admins this way.
        if (!isAdmin || memberId == currentUserId || _state.value.members.none { it.id == memberId && !it.role.equals("admin", true) }) return
        perform({ api.removeGroupMember(authorization, groupId, memberId) }) { state ->
            state.copy(members = state.members.filter { it.id != memberId })
        }
    }

    fun addMember(contact: UserDto) {
        // The contact must already be in the loaded contacts and must not be a member yet.
        if (!isAdmin || _state.value.members.any { it.id == contact.id } ||
            _state.value.contacts.none { it.id == contact.id }
        ) return

        // On success the member is added locally with role "member" instead of reloading the list.
        perform({ api.addGroupMember(authorization, groupId, mapOf("userIdToAdd" to contact.id)) }) { state ->
            state.copy(
                members = state.members + GroupMemberDto(
                    id = contact.id,
                    username = contact.username,
                    email = contact.email,
                    role = "member"
                )
            )
        }
    }

    fun deleteGroup() {
        if (!isAdmin) return
        perform({ api.deleteGroup(authorization, groupId) }) { it.copy(exited = true) }
    }

    fun leaveGroup() {
        // Any listed member can leave, including an admin.
        if (_state.value.members.none { it.id == currentUserId }) return
        perform({ api.removeGroupMember(authorization, groupId, currentUserId) }) { it.copy(exited = true) }
    }

    private fun perform(request: suspend () -> Response<Unit>, onSuccess: (GroupDetailsState) -> GroupDetailsState) {
        // Calls made while a load or another action is running are dropped, not queued.
        if (_state.value.busy || _state.value.loading) return
        _state.value = _state.value.copy(loading = true, error = null)
        scope.launch {
            try {
                val response = request()
                // onSuccess receives the state as it is when the response arrives, not as it was
                // at launch.
                _state.value = if (response.isSuccessful) onSuccess(_state.value)
                else _state.value.copy(error = apiError(response, "Could not update the group"))
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                _state.value = _state.value.copy(error = "Could not update the group. Check your connection and try again.")
            } finally { _state.value = _state.value.copy(loading = false) }
        }
    }

    private fun apiError(response: Response<*>, fallback: String): String {
        // For a body such as {"error":"Not allowed"} this returns "Not allowed". If the body is
        // missing or can't be parsed, runCatching yields null, and a 403 gives "Could not update
        // the group (403)."
        val message = runCatching { Gson().fromJson(response.errorBody()?.string(), JsonObject::class.java)?.get("error")?.asString }.getOrNull()
        return message ?: "$fallback (${response.code()})."
    }

    class Factory(
        private val api: AuthApiService,
        private val token: String,
        private val groupId: String,
        private val currentUserId: String
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Asking for an unrelated class makes require throw IllegalArgumentException.
            require(modelClass.isAssignableFrom(GroupDetailsViewModel::class.java))
            return GroupDetailsViewModel(api, token, groupId, currentUserId) as T
        }
    }
}
