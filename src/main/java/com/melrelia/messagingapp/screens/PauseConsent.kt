/*
 * Sets a contact's consent state to "paused" through the invitation API and returns whether the
 * response reports success.
 */
package com.melrelia.messagingapp.screens

import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.RelationshipContact

suspend fun pauseConsent(api: InvitationApi, auth: String, person: RelationshipContact): Boolean {
    return api.consent(auth, person.id, mapOf("state" to "paused")).isSuccessful
}
