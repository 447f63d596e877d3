/*
 * Asks the invitation API to remove the contact, sending only its id, and returns whether the
 * response reports success.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.RelationshipContact

suspend fun removeFriend(api: InvitationApi, auth: String, person: RelationshipContact): Boolean {
    return api.removeFriend(auth, person.id).isSuccessful
}
