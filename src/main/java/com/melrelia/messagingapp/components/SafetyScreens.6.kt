/*
 * Two Compose safety screens built from shared page, card and button helpers: an SOS alert view
 * driven by SosPresentation, and an app-restriction view driven by RestrictionPresentation. Both
 * read a RequestPresentation value to choose button labels and the text announced to screen
 * readers. The restriction view also combines the live auth state flow with the stored session to
 * decide whether to offer the unblock request or a sign-in slot.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.ui.theme.surface

/**
 * Each responder pair is (name, status text); a null location means no snapshot was attached, and
 * response picks the confirm button label and announcement.
 */
data class SosPresentation(
    val senderName: String,
    val dateTime: String,
    val location: String?,
    val responders: List<Pair<String, String>>,
    val response: RequestPresentation,
)

/**
 * Shared by both red banners and the location pin tint.
 */
private val SosCrimson = Color(0xFFC92745)

/**
 * Rounded crimson row with a shield icon; the restriction screen builds the same row inline with a
 * lock icon instead.
 */
@Composable
private fun SosBanner(message: String) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SosCrimson).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Security, null, tint = surface)
        Text(message, fontWeight = FontWeight.SemiBold, color = surface)
    }
}

/**
 * A null onConfirm still shows a clickable button whose tap does nothing, while a null
 * onDirections hides the Maps button entirely.
 */
@Composable
fun SosAlertContent(
    presentation: SosPresentation,
    onConfirm: (() -> Unit)?,
    onDirections: (() -> Unit)?,
) = SafetyPage {
    SosBanner("Emergency safety alert")
    Text("${presentation.senderName} · ${presentation.dateTime}")
    SectionTitle("Confirmed responders")
    FamSafeCard {
        // With an empty responders list the card renders with no rows.
        presentation.responders.forEach { (name, status) ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Green dot only when the status text starts with "On the way", so ("Sam", "On the
                // way · 5 min") is green and ("Ana", "Notified") is slate.
                Box(
                    Modifier.size(9.dp).background(
                        if (status.startsWith("On the way")) Color(0xFF137759) else slate,
                        CircleShape,
                    )
                )
                // weight(1f) lets the name fill the spare width and pushes the status to the row's
                // end.
                Text(name, modifier = Modifier.weight(1f), color = obsidian, fontWeight = FontWeight.SemiBold)
                Text(status, color = slate, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    Button(onClick = { onConfirm?.invoke() }) {
        Icon(Icons.Outlined.Check, null)
        Spacer(Modifier.width(8.dp))
        Text(
            when (presentation.response) {
                RequestPresentation.Sending -> "Confirming…"
                RequestPresentation.Approved -> "You're on the way (confirmed)"
                else -> "I'm on my way"
            }
        )
    }
    // Announced politely by screen readers when the response state changes
    Text(
        when {
            // Only Approved yields text; in other states the region holds an empty string and has
            // nothing to announce.
            presentation.response == RequestPresentation.Approved -> "Your response was confirmed."
            else -> ""
        },
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
    SectionTitle("Location snapshot")
    FamSafeCard {
        Icon(Icons.Outlined.LocationOn, null, tint = SosCrimson)
        // A null location is replaced by an explanatory line rather than hiding the card.
        Text(presentation.location ?: "No location snapshot was attached to this alert.", color = slate)
        if (onDirections != null) {
            FamSafeTertiaryButton("Directions in Maps", onDirections, icon = Icons.Outlined.OpenInNew)
        }
    }
}

/**
 * eligible gates both the unblock button and the "temporarily unavailable" notice; code is shown
 * verbatim.
 */
data class RestrictionPresentation(
    val code: String,
    val title: String,
    val message: String,
    val eligible: Boolean,
    val response: RequestPresentation,
)

@Composable
fun AppBlockedContent(
    state: RestrictionPresentation,
    onRequest: () -> Unit,
    onHome: () -> Unit,
    loginButton: (@Composable () -> Unit)? = null,
) {
    /**
     * collectAsState recomposes this screen whenever the shared auth state flow emits.
     */
    val authState by com.melrelia.messagingapp.session.AuthSessions.state.collectAsState()
    /**
     * Both checks must pass: for example, REAUTH_REQUIRED with a stored session still gives false
     * and shows the sign-in branch.
     */
    val hasSession = authState !in
        setOf(
            com.melrelia.messagingapp.session.AuthState.SIGNED_OUT,
            com.melrelia.messagingapp.session.AuthState.REAUTH_REQUIRED,
        ) && com.melrelia.messagingapp.utils.SessionManager.getSession(androidx.compose.ui.platform.LocalContext.current) != null

    SafetyPage {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(SosCrimson)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Lock, null, tint = surface)
            Text("App access restricted", fontWeight = FontWeight.SemiBold, color = surface)
        }
        Text(state.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(state.message, color = slate)
        KeyValue("Code", state.code)
        Spacer(Modifier.height(2.dp))
        if (hasSession) {
            // Enabled only when eligible and not Sending, so a second request can't be sent while
            // one is in flight.
            FamSafeButton(
                "Request unblock",
                onRequest,
                enabled = state.eligible && state.response != RequestPresentation.Sending,
                leadingIcon = Icons.Outlined.Send,
            )
        } else {
            // With the default null loginButton, only the hint text appears.
            loginButton?.invoke()
            Text(
                "Sign in as the blocked child to send this request.",
                color = slate,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The ineligible notice takes precedence, so Approved is announced only when the
        // restriction is still eligible.
        if (!state.eligible) {
            LiveRegion("Requests are temporarily unavailable while this restriction is reviewed.")
        } else if (state.response == RequestPresentation.Approved) {
            LiveRegion("Unblock request approved.")
        }
        // Shown in both session branches and always wired to onHome.
        FamSafeTertiaryButton("Contact family", onHome)
    }
}
