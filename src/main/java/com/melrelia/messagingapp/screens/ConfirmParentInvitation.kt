/*
 * Confirms a pending parent invitation by its id and returns true only when the HTTP reply is
 * successful.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.PendingInvitation

internal suspend fun confirmParentInvitation(api: InvitationApi, auth: String, invite: PendingInvitation): Boolean {
    return api.confirmParent(auth, invite.id).isSuccessful
}
