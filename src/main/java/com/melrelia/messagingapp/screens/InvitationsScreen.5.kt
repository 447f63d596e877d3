/*
 * Creates invitations from screen buttons and keeps a shared revision counter moving so that views
 * which depend on it can reload. Each button calls createInvitation, which passes its request to
 * runInvitationAction; that function guards the call with the busy flag, sets a status message and
 * bumps the revision when the request ends. A socket listener bumps the same revision when the
 * server sends "friend_updated". The caller owns every state holder, and the small helpers at the
 * top only read or write a holder's value. subscribeFriendUpdates returns an onDispose result, so
 * it must run inside a DisposableEffect.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.InvitationCreated
import com.melrelia.messagingapp.api.PendingInvitation
import com.melrelia.messagingapp.api.RelationshipContact
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate
import io.socket.emitter.Emitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun showChildForm(state: MutableState<Boolean>): Boolean = state.value
private fun setShowChildForm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun showAdultForm(state: MutableState<Boolean>): Boolean = state.value
private fun setShowAdultForm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun relationshipContacts(state: MutableState<List<RelationshipContact>>): List<RelationshipContact> = state.value

private fun pendingInvitations(state: MutableState<List<PendingInvitation>>): List<PendingInvitation> = state.value
private fun createdInvitation(state: MutableState<InvitationCreated?>): InvitationCreated? = state.value
private fun statusMessage(state: MutableState<String>): String = state.value
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun setStatus(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setCreated(state: MutableState<InvitationCreated?>, value: InvitationCreated?) {
    state.value = value
}
private fun setRevision(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun setSelectedRecipient(state: MutableState<String?>, value: String?) {
    state.value = value
}
private fun currentRevision(state: MutableIntState): Int = state.intValue
private fun inviteRecipient(state: MutableState<String>): String = state.value
private fun selectedRecipient(state: MutableState<String?>): String? = state.value

// Bumps the revision whenever the server reports a friend update.
internal fun DisposableEffectScope.subscribeFriendUpdates(
    scope: CoroutineScope,
    revision: MutableIntState
): DisposableEffectResult {
    // The socket can be null; then no listener is registered, and the matching off call is skipped
    // by the same safe call.
    val socket = SocketManager.socket
    // The event's arguments are ignored. Any "friend_updated" event counts as a change, whatever
    // it carries.
    val listener = Emitter.Listener { onFriendUpdated(scope, revision, it) }
    socket?.on("friend_updated", listener)
    // off receives the same listener instance, so only this listener is removed and other
    // "friend_updated" handlers stay attached.
    return onDispose { socket?.off("friend_updated", listener) }
}

private fun onFriendUpdated(scope: CoroutineScope, revision: MutableIntState, @Suppress("UNUSED_PARAMETER") args: Array<out Any?>) {
    // The state write runs in a coroutine of the given scope, not directly in the socket callback.
    scope.launch { refreshOnFriendUpdated(revision) }
}

private suspend fun refreshOnFriendUpdated(revision: MutableIntState) {
    // Example: a revision of 3 becomes 4, so anything keyed on the revision sees a new value.
    setRevision(revision, currentRevision(revision) + 1)
}

// Runs one request at a time, reports its outcome and bumps the revision afterwards.
internal fun runInvitationAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    revision: MutableIntState,
    action: suspend () -> Boolean
) {
    // A second call while the flag is set returns without doing anything. The flag is set before
    // the launch, so a quick repeat tap is also ignored.
    if (isBusy(busy)) return
    setBusy(busy, true)
    scope.launch {
        try {
            val changed = action()
            // The action's Boolean picks the message: true gives "Saved." and false gives the
            // not-changed text.
            setStatus(statusMessage, if (changed) "Saved." else "Not changed. The request is unavailable.")
        } catch (exception: Exception) {
            // An exception is caught here rather than thrown. The lines after it still run, so
            // busy is cleared even when the request throws.
            setStatus(statusMessage, "Outcome uncertain. Refresh before trying again.")
        }
        setBusy(busy, false)
        // The revision goes up after success, refusal and exception alike. For example, 7 becomes
        // 8 even when the request failed.
        setRevision(revision, currentRevision(revision) + 1)
    }
}

internal fun createInvitation(
    invitationApi: InvitationApi,
    authToken: String,
    created: MutableState<InvitationCreated?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    revision: MutableIntState,
    type: String,
    recipient: String? = null
) {
    runInvitationAction(scope, busy, statusMessage, revision) {
        // Clear any earlier invitation before the new request.
        setCreated(created, null)
        val request = mutableMapOf("type" to type)
        // Example: type "FRIEND" with no recipient sends only {"type": "FRIEND"}. A recipient of
        // "42" adds "recipient_id" with the value "42".
        recipient?.let { request["recipient_id"] = it }
        val response = invitationApi.create(authToken, request)
        // A failed response has no body, so no earlier invitation stays shown.
        setCreated(created, response.body())
        // This success flag, not the body, decides which status message runInvitationAction shows.
        response.isSuccessful
    }
}

/**
 * Clears the chosen recipient and bumps the revision in one step, so views keyed on the revision
 * refresh after the selection resets.
 */
internal fun clearRecipientAndBump(state: MutableState<String?>, revision: MutableIntState) {
    setSelectedRecipient(state, null)
    setRevision(revision, currentRevision(revision) + 1)
}

@Composable
internal fun ColumnScope.InvitationActions(
    scope: CoroutineScope,
    api: InvitationApi,
    auth: String,
    busy: MutableState<Boolean>,
    created: MutableState<InvitationCreated?>,
    message: MutableState<String>,
    revision: MutableIntState
) {
    Text(
        "Invite your circle",
        color = Obsidian,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
    Text(
        "Add a child for supervision, an adult family member without supervision, or a friend. Adult invitations never change account roles.",
        color = Slate,
        style = MaterialTheme.typography.bodySmall
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // While busy is true, enabled turns off both buttons. The guard in runInvitationAction
        // still blocks a repeat that arrives before recomposition.
        FamSafePrimaryButton(
            text = "Add Family → Add Child",
            onClick = { createInvitation(api, auth, created, scope, busy, message, revision, type = "FAMILY_CHILD") },
            modifier = Modifier.weight(1f),
            enabled = !isBusy(busy),
            leadingIcon = Icons.Outlined.FamilyRestroom
        )
        FamSafeSecondaryButton(
            text = "Add Friend",
            onClick = { createInvitation(api, auth, created, scope, busy, message, revision, type = "FRIEND") },
            modifier = Modifier.weight(1f),
            enabled = !isBusy(busy),
            leadingIcon = Icons.Outlined.PersonAdd
        )
    }
}

internal fun addFamilyAdult(
    api: InvitationApi,
    auth: String,
    created: MutableState<InvitationCreated?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    revision: MutableIntState
) {
    // Follows the same path as the buttons above but sends type "FAMILY_ADULT" and no recipient.
    createInvitation(api, auth, created, scope, busy, message, revision, type = "FAMILY_ADULT")
}
