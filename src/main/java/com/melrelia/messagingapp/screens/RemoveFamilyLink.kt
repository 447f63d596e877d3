/*
 * Removes a contact's family link; the contact must have a family_link_id, or the call throws
 * before any request is sent.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.RelationshipContact

internal suspend fun removeFamilyLink(api: InvitationApi, auth: String, contact: RelationshipContact): Boolean {
    return api.removeFamily(auth, contact.family_link_id!!).isSuccessful
}
