/*
 * Removes the adult relationship with the given contact by its id and returns whether the reply
 * succeeded.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.RelationshipContact

internal suspend fun removeAdult(api: InvitationApi, auth: String, contact: RelationshipContact): Boolean {
    return api.removeAdult(auth, contact.id).isSuccessful
}
