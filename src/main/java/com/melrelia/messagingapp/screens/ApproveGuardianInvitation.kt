/*
 * Approves a pending guardian invitation by its id and returns true only for a successful HTTP
 * reply.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.PendingInvitation

internal suspend fun approveGuardianInvitation(api: InvitationApi, auth: String, invite: PendingInvitation): Boolean {
    return api.approveGuardian(auth, invite.id).isSuccessful
}
