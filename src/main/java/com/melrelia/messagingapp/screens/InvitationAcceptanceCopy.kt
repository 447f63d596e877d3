package com.melrelia.messagingapp.screens

import android.util.Log
import com.melrelia.messagingapp.api.InvitationPreview

private val ACCEPTABLE_TYPES = setOf("FAMILY_CHILD", "FAMILY_ADULT", "FRIEND")

/** What accepting this invitation grants, as shown in the acceptance dialog. */
internal val InvitationPreview.displayCopy: String
    get() = when (type) {
        "FAMILY_CHILD" -> "$inviter_name invites you to their family as a supervised child. They can manage your apps and screen time, view your location and receive your safety alerts."
        "FAMILY_ADULT" -> "$inviter_name invites you to their adult family. Your role stays unchanged, and no parental, location, microphone or SOS privileges are granted."
        else -> "$inviter_name wants to add you as a friend. Chat is available; live location sharing starts off."
    }

/** Only the three invitation types the app knows how to join can be accepted. */
internal val InvitationPreview.eligibleToAccept: Boolean
    get() = type in ACCEPTABLE_TYPES

/** Records what happened to an invitation in the UI; the outcome is a fixed code, never user data. */
internal object InvitationUiTrace {
    fun event(name: String, outcome: String) {
        Log.i("InvitationUi", "$name: $outcome")
    }
}

internal val INVITATION_UI_TRACE = InvitationUiTrace
