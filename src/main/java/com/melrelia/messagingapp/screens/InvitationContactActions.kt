/*
 * Each function binds one relationship operation on a contact to runInvitationAction, together
 * with the card's shared UI state: the coroutine scope that launches the work, the busy flag, the
 * message holder and the refresh counter. The operation is passed last as a lambda, so the
 * functions differ only in which API call they wrap. inviteAsChild is the exception: it goes
 * through createInvitation with type FAMILY_CHILD and the contact's id as recipient, and the
 * created invitation is written into childInviteState.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.InvitationCreated
import com.melrelia.messagingapp.api.RelationshipContact
import kotlinx.coroutines.CoroutineScope

// The actions of one connection card. Each runs through runInvitationAction, which reports the
// outcome in actionMessage and reloads the connections afterwards.

internal fun removeFamilyAccess(
    api: InvitationApi,
    token: String,
    contact: RelationshipContact,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    refreshKey: MutableIntState,
) = runInvitationAction(scope, actionBusy, actionMessage, refreshKey) { removeFamilyLink(api, token, contact) }

/**
 * Wraps reportUnsafeLink for this contact, using the same busy, message and refresh handling as
 * the other actions.
 */
internal fun reportUnsafeConnection(
    api: InvitationApi,
    token: String,
    contact: RelationshipContact,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    refreshKey: MutableIntState,
) = runInvitationAction(scope, actionBusy, actionMessage, refreshKey) { reportUnsafeLink(api, token, contact) }

/**
 * Wraps removeAdult. This is the adult-family counterpart of removeFamilyAccess.
 */
internal fun leaveAdultFamily(
    api: InvitationApi,
    token: String,
    contact: RelationshipContact,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    refreshKey: MutableIntState,
) = runInvitationAction(scope, actionBusy, actionMessage, refreshKey) { removeAdult(api, token, contact) }

/**
 * Starting to share maps to consentToContact, which gives location consent to this contact.
 */
internal fun startLocationSharing(
    api: InvitationApi,
    token: String,
    contact: RelationshipContact,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    refreshKey: MutableIntState,
) = runInvitationAction(scope, actionBusy, actionMessage, refreshKey) { consentToContact(api, token, contact) }

/**
 * Pausing maps to pauseConsent, which is a separate call from stopping.
 */
internal fun pauseLocationSharing(
    api: InvitationApi,
    token: String,
    contact: RelationshipContact,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    refreshKey: MutableIntState,
) = runInvitationAction(scope, actionBusy, actionMessage, refreshKey) { pauseConsent(api, token, contact) }

/**
 * Stopping maps to revokeConsent, which is distinct from the pause above.
 */
internal fun stopLocationSharing(
    api: InvitationApi,
    token: String,
    contact: RelationshipContact,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    refreshKey: MutableIntState,
) = runInvitationAction(scope, actionBusy, actionMessage, refreshKey) { revokeConsent(api, token, contact) }

/**
 * The inner call takes three arguments, so it resolves to a different removeFriend overload, not
 * to this seven-argument function, and it does not recurse.
 */
internal fun removeFriend(
    api: InvitationApi,
    token: String,
    contact: RelationshipContact,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    refreshKey: MutableIntState,
) = runInvitationAction(scope, actionBusy, actionMessage, refreshKey) { removeFriend(api, token, contact) }

/** A family-child invitation addressed to this friend; the new invitation lands in childInviteState. */
internal fun inviteAsChild(
    contact: RelationshipContact,
    api: InvitationApi,
    token: String,
    childInviteState: MutableState<InvitationCreated?>,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    refreshKey: MutableIntState,
) = createInvitation(api, token, childInviteState, scope, actionBusy, actionMessage, refreshKey, type = "FAMILY_CHILD", recipient = contact.id)
