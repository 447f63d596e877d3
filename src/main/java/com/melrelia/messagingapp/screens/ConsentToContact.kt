/*
 * Grants consent to contact someone, sending an active state that lasts 3600 seconds (one hour),
 * and returns whether the reply succeeded.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.RelationshipContact

internal suspend fun consentToContact(api: InvitationApi, auth: String, contact: RelationshipContact): Boolean {
    return api.consent(auth, contact.id, mapOf("state" to "active", "duration_seconds" to 3600)).isSuccessful
}
