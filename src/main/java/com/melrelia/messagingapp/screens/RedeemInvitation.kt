/*
 * Redeems an invitation token and turns the outcome into a message for the user, stored in result.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.runtime.MutableState
import com.melrelia.messagingapp.api.InvitationApi

internal suspend fun redeemInvitation(
    api: InvitationApi,
    auth: String,
    pendingToken: String,
    confirmationMethod: MutableState<String?>,
    result: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // When no confirmation method was chosen, the request sends independent instead.
        val response = api.redeem(
            auth,
            mapOf("token" to pendingToken, "confirmation_method" to (confirmationMethod.value ?: "independent")),
        )
        // A 2xx reply whose body state is not redeemed, including a missing body, means
        // confirmation is still pending.
        result.value =
            if (!response.isSuccessful) {
                "Not connected. This invitation is unavailable."
            } else if (response.body()?.state == "redeemed") {
                "Connected."
            } else {
                "Waiting for the parent or existing guardian to confirm. Check Family and Friends in your profile."
            }
    } catch (_: Exception) {
        // The request may have reached the server, so the redemption state is unknown.
        result.value = "The outcome is uncertain. Check your connections before trying anything else."
    }
    // Busy is cleared after either the reply or a caught exception, so it is reset on both paths.
    busy.value = false
}
