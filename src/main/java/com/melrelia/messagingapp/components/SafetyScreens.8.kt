/*
 * Builds the downtime screens shown while a device is restricted, all driven by one
 * RestrictionPresentation: a usage block for blocked apps and a full locked page.
 * ScreenLockedContent reads the current auth state and the stored session to decide whether
 * caller-supplied content may appear. It then hands everything to screenLockedPageContent inside a
 * SafetyPage column. That page shows status and schedule, then either the custom content or a
 * guardian request button whose label and enabled state follow the request's progress, followed by
 * the phone button and an optional home button.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.session.AuthSessions
import com.melrelia.messagingapp.session.AuthState
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.greenFaint
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate
import com.melrelia.messagingapp.utils.SessionManager

@Composable
private fun appBlockedUsageContent(
    presentation: RestrictionPresentation,
    columnScope: ColumnScope,
) {
    Text(presentation.usageLabel, fontWeight = FontWeight.Bold)
    // The text needs both numbers, so if either one is missing it falls back to the unavailable
    // message.
    Text(
        if (presentation.usedMinutes == null || presentation.limitMinutes == null) {
            "Usage or daily limit unavailable"
        } else {
            "${presentation.usedMinutes} min / ${presentation.limitMinutes} min"
        },
        color = slate,
    )
    // The bar needs both numbers and a positive limit, which keeps appBlockedProgressValue from
    // dividing by zero and makes its non-null assertions hold.
    if (presentation.usedMinutes != null && presentation.limitMinutes != null && presentation.limitMinutes > 0) {
        LinearProgressIndicator(
            progress = { appBlockedProgressValue(presentation) },
            modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape),
            color = cobalt,
            trackColor = blueFaint,
        )
    }
    // The reset line appears only when reset is non-null.
    presentation.reset?.let { Text(it, color = slate, style = MaterialTheme.typography.bodySmall) }
}

/**
 * Called only behind the guard above. The ratio is clamped to 0..1, so 45 minutes used of a 30
 * minute limit gives 1.5, drawn as a full bar.
 */
private fun appBlockedProgressValue(presentation: RestrictionPresentation): Float {
    val used = presentation.usedMinutes!!
    val limit = presentation.limitMinutes!!
    return (used.toFloat() / limit.toFloat()).coerceIn(0f, 1f)
}

@Composable
fun ScreenLockedContent(
    state: RestrictionPresentation,
    onRequest: () -> Unit,
    onEmergency: () -> Unit,
    onBackHome: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // Collecting the flow as state recomposes this screen whenever the auth state changes, so
    // allowContent is worked out again.
    val authState by AuthSessions.state.collectAsState()
    // Custom content is only allowed for a signed-in, stored session.
    val allowContent = authState !in setOf(AuthState.SIGNED_OUT, AuthState.REAUTH_REQUIRED) && SessionManager.getSession(LocalContext.current) != null
    // The this passed here is the ColumnScope that SafetyPage provides to its lambda.
    SafetyPage { screenLockedPageContent(state, content, allowContent, onRequest, onEmergency, onBackHome, this) }
}

@Composable
private fun screenLockedPageContent(
    presentation: RestrictionPresentation,
    content: (@Composable () -> Unit)?,
    allowContent: Boolean,
    onRequest: () -> Unit,
    onEmergency: () -> Unit,
    onBackHome: (() -> Unit)?,
    scope: ColumnScope,
) {
    SafetyBrand("DOWNTIME")
    GuardianRecoveryEntry()
    SafetyHeading(
        label = "Family screen-time schedule",
        title = "Your device is resting",
        subtitle = "A break from screens, managed by your family.",
    )
    // The background turns green once access is granted and stays dark otherwise.
    Surface(
        shape = RoundedCornerShape(25.dp),
        color = if (presentation.accessGranted) greenFaint else obsidian,
    ) { LockedStatusColumn(presentation) }
    FamSafeCard(padding = 12.dp, spacing = 6.dp) { ScheduleDetails(presentation) }
    // Without permission the caller's content is dropped and the request flow is shown in its
    // place.
    if (content != null && allowContent) {
        content()
    } else {
        RequestFeedback(presentation.request, presentation.requestDetail)
        // Pending and Approved get fixed labels and any other state uses requestLabel. The button
        // is disabled in those two states or when content is not allowed, and it shows loading
        // while Sending.
        FamSafePrimaryButton(
            text = if (presentation.request == RequestPresentation.Pending) "Waiting for guardian" else if (presentation.request == RequestPresentation.Approved) "Access approved" else presentation.requestLabel,
            onClick = onRequest,
            modifier = Modifier.fillMaxWidth(),
            enabled = allowContent && presentation.request !in setOf(RequestPresentation.Pending, RequestPresentation.Approved),
            leadingIcon = Icons.Outlined.ChatBubbleOutline,
            loading = presentation.request == RequestPresentation.Sending,
        )
    }
    // The phone button is always offered, whatever the auth or request state.
    FamSafeSecondaryButton("Open Android phone", onEmergency, Modifier.fillMaxWidth(), leadingIcon = Icons.Outlined.Call)
    // The home button appears only when the caller supplies a callback.
    if (onBackHome != null) FamSafeTertiaryButton("Back to home", onBackHome, Modifier.fillMaxWidth(), leadingIcon = Icons.Outlined.Home)
    Text("FamSafe restriction · This screen is not Android's system lock screen. Use Android's emergency dialler for immediate help.", color = slate, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
}
