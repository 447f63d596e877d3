/*
 * Renders the pending invitation list and picks, for each invitation, whether the current user
 * sees a confirm-child button, an approve-guardian button or a waiting note. A click goes through
 * confirmChild or approveGuardian, which pass a suspending action to runInvitationAction along
 * with three caller-owned state holders: the in-flight flag, the error text and the load
 * generation counter. Every row shares those holders, so one running action disables the buttons
 * on all rows. Each action checks familyId first and reports definite failures as false.
 */
package com.melrelia.messagingapp.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.PendingInvitation
import com.melrelia.messagingapp.components.FamSafePrimaryButton
import com.melrelia.messagingapp.components.FamSafeSecondaryButton
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Opens the system share sheet for an invitation link.
 */
internal fun shareInvitation(context: Context, inviteLink: String) {
    // The chooser wraps a plain-text ACTION_SEND, so the link travels as EXTRA_TEXT and the user
    // picks the target app each time.
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, inviteLink),
            "Share invitation",
        ),
    )
}

/** Lists pending invitations with the confirmation each one still needs. */
@Composable
internal fun ColumnScope.pendingInvitationsContent(
    invitations: List<PendingInvitation>,
    currentUserId: String?,
    scope: CoroutineScope,
    api: InvitationApi,
    familyId: String?,
    actionInFlight: MutableState<Boolean>,
    actionError: MutableState<String>,
    loadGeneration: MutableIntState,
) {
    Text("Pending family confirmations", style = MaterialTheme.typography.titleMedium, color = obsidian, fontWeight = FontWeight.Bold)
    // Rows follow list order, and an empty list renders only the title.
    invitations.forEach { invitation ->
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            // A null recipient_name falls back to "Child" in the label.
            Text(
                "${invitation.recipient_name ?: "Child"} joining ${invitation.inviter_name}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = obsidian,
            )
            // Branches are tried in order. For example, an inviter whose parent_confirmed_at is
            // already set fails the first branch and also fails the second because inviter_id
            // equals currentUserId, so they see the waiting text, as does the recipient.
            when {
                // Shown only to the inviter while the parent confirmation timestamp is still null.
                invitation.inviter_id == currentUserId && invitation.parent_confirmed_at == null -> FamSafePrimaryButton(
                    text = "Confirm this child",
                    enabled = !actionInFlight.value,
                    onClick = remember(scope, api, familyId, invitation) {
                        {
                            // The remembered lambda is rebuilt only when scope, api, familyId or
                            // invitation changes, so a changed familyId reaches the next click.
                            confirmChild(api, familyId, invitation, scope, actionInFlight, actionError, loadGeneration)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only a user who is neither the inviter nor the recipient can approve, and only
                // while no guardian approval is recorded.
                invitation.inviter_id != currentUserId &&
                    invitation.recipient_id != currentUserId &&
                    invitation.guardian_approved_by == null -> FamSafeSecondaryButton(
                    text = "Approve this additional guardian",
                    enabled = !actionInFlight.value,
                    onClick = remember(scope, api, familyId, invitation) {
                        {
                            approveGuardian(api, familyId, invitation, scope, actionInFlight, actionError, loadGeneration)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                else -> Text("Waiting for the required confirmations.", style = MaterialTheme.typography.bodySmall, color = slate)
            }
        }
    }
}

/**
 * Adapts confirmChildAction to runInvitationAction, passing the shared state holders through
 * unchanged.
 */
private fun confirmChild(
    api: InvitationApi,
    familyId: String?,
    invitation: PendingInvitation,
    scope: CoroutineScope,
    actionInFlight: MutableState<Boolean>,
    actionError: MutableState<String>,
    loadGeneration: MutableIntState,
) {
    runInvitationAction(scope, actionInFlight, actionError, loadGeneration) {
        // Runs inside the suspending block, so the check and the request happen off the click
        // callback.
        confirmChildAction(api, familyId, invitation)
    }
}
/**
 * Mirrors confirmChild but routes to approveGuardianAction.
 */
private fun approveGuardian(
    api: InvitationApi,
    familyId: String?,
    invitation: PendingInvitation,
    scope: CoroutineScope,
    actionInFlight: MutableState<Boolean>,
    actionError: MutableState<String>,
    loadGeneration: MutableIntState,
) {
    runInvitationAction(scope, actionInFlight, actionError, loadGeneration) {
        approveGuardianAction(api, familyId, invitation)
    }
}

/** Bumps the load generation so the invitation list is fetched again. */
internal fun reloadInvitations(loadGeneration: MutableIntState) {
    // Any reader keyed on the int value sees a new value, for example 3 becomes 4.
    loadGeneration.intValue += 1
}

/**
 * A missing family and other definite failures are caught and reported as false. I/O errors and
 * cancellation propagate, because the request may already have been applied. error() throws
 * IllegalStateException, which the catch also takes.
 */
private suspend fun confirmChildAction(api: InvitationApi, familyId: String?, invitation: PendingInvitation): Boolean = try {
    // Stops before any request, so the API is never called without a selected family.
    if (familyId == null) error("Select a family first")
    // This call's Boolean becomes the value of the whole try expression.
    confirmParentInvitation(api, familyId, invitation)
} catch (e: Exception) {
    // Rethrowing cancellation keeps coroutine cancellation working, and everything else collapses
    // to false.
    if (e is CancellationException || e is IOException) throw e
    false
}

/**
 * Same contract as confirmChildAction: a null familyId or a definite failure yields false, while
 * I/O errors and cancellation propagate.
 */
private suspend fun approveGuardianAction(api: InvitationApi, familyId: String?, invitation: PendingInvitation): Boolean = try {
    if (familyId == null) error("Select a family first")
    // Its Boolean is returned as the result on success.
    approveGuardianInvitation(api, familyId, invitation)
} catch (e: Exception) {
    // Same filter as in confirmChildAction: only cancellation and I/O errors escape.
    if (e is CancellationException || e is IOException) throw e
    false
}
