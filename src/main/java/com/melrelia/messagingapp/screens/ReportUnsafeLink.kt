/*
 * Reports a contact's family link as unsafe; family_link_id must be non-null, and the result is
 * whether the reply succeeded.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.RelationshipContact

internal suspend fun reportUnsafeLink(api: InvitationApi, auth: String, contact: RelationshipContact): Boolean {
    return api.reportUnsafe(auth, contact.family_link_id!!).isSuccessful
}
