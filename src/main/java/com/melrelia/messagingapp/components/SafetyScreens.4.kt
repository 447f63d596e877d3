/*
 * Builds the SOS alert page as a single column of composables, driven by a SosPresentation and a
 * set of nullable callbacks. A null callback either hides its control or, for Call and Message,
 * disables it. presentation.active switches the banner colour and heading, and it gates the
 * respond and resolve controls. presentation.response decides whether the respond button can be
 * pressed and whether the withdraw option appears. No state is held here: each change arrives as a
 * new presentation or note on recomposition.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/**
 * SosCrimson fills the respond button and the activity dots, and EmergencyDeep colours the active
 * banner and the heading.
 */
private val SosCrimson = Color(0xFFC92745)
private val EmergencyDeep = Color(0xFFA91836)

// Body of the SOS alert page: the emergency header, the response
// buttons, the alert location card, and the alert activity list.
@Composable fun ColumnScope.sosAlertContentBody(
    presentation: SosPresentation,
    onRespond: (() -> Unit)?,
    onCannotRespond: (() -> Unit)?,
    onSilence: (() -> Unit)?,
    note: String?,
    onResolve: (() -> Unit)?,
    onAllowDnd: (() -> Unit)?,
    onCall: (() -> Unit)?,
    onMessage: (() -> Unit)?,
    onLocation: (() -> Unit)?,
) {
    SafetyBrand("EMERGENCY", true)
    // The banner uses the deep emergency colour only while the alert is active and falls back to
    // obsidian once it is closed.
    Surface(
        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp, bottomStart = 26.dp, bottomEnd = 26.dp),
        color = if (presentation.active) EmergencyDeep else obsidian,
    ) { SosAlertBanner(presentation) }
    Text(
        if (presentation.active) "Respond to this alert" else "Alert closed",
        style = MaterialTheme.typography.titleMedium,
        color = EmergencyDeep,
        fontWeight = FontWeight.Bold,
    )
    // The responders card is drawn only when there is at least one responder, so an empty list
    // leaves no blank card.
    if (presentation.responders.isNotEmpty()) FamSafeCard(padding = 12.dp, spacing = 6.dp) { SosResponders(presentation) }
    // The button needs both a handler and an active alert, so a closed alert never offers it even
    // if onRespond is passed.
    if (onRespond != null && presentation.active) {
        // Sending and Approved both disable the button so a second tap cannot resend; for example,
        // Approved gives enabled = false, and any other response state keeps it pressable.
        val inProgress = presentation.response == RequestPresentation.Sending || presentation.response == RequestPresentation.Approved
        Button(
            onClick = onRespond,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !inProgress,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SosCrimson),
        ) { SosRespondButtonLabel(presentation) }
    }
    // Withdrawing is offered only once the response is Approved, so it stays hidden while the
    // response is still Sending.
    if (onCannotRespond != null && presentation.active && presentation.response == RequestPresentation.Approved) {
        FamSafeTertiaryButton("I can no longer respond", onCannotRespond)
    }
    // Unlike respond and resolve, silencing is not gated on presentation.active and shows whenever
    // a handler is given.
    onSilence?.let {
        FamSafeDestructiveButton(
            "Silence alarm on this device",
            it,
            Modifier.fillMaxWidth(),
            icon = Icons.Outlined.NotificationsOff,
            loading = false,
        )
    }
    Text(presentation.responseDetail, style = MaterialTheme.typography.bodySmall, color = slate)
    // Call and Message are always laid out and share the row width equally; a null handler
    // disables the button instead of removing it, and ?.invoke keeps the click lambda from calling
    // a missing handler.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        FamSafePrimaryButton(
            "Call",
            { onCall?.invoke() },
            Modifier.weight(1f),
            enabled = onCall != null,
            icon = Icons.Outlined.Call,
        )
        FamSafeSecondaryButton(
            "Message",
            { onMessage?.invoke() },
            Modifier.weight(1f),
            enabled = onMessage != null,
            icon = Icons.Outlined.ChatBubbleOutline,
        )
    }
    // The Polite live region makes screen readers announce a changed note without interrupting
    // speech already in progress.
    note?.let {
        Text(
            it,
            color = slate,
            modifier = Modifier.semantics {
                liveRegion = LiveRegionMode.Polite
            },
        )
    }
    Text("Alert location", fontWeight = FontWeight.Bold, color = obsidian)
    // onLocation is passed through as given, including null.
    FamSafeCard(padding = 12.dp, spacing = 6.dp) { SosAlertLocation(presentation, onLocation) }
    // Resolving is offered only for an active alert that has a resolve handler.
    if (onResolve != null && presentation.active) {
        FamSafeTertiaryButton("Mark this SOS resolved", onResolve, icon = Icons.Outlined.TaskAlt)
    }
    FamSafeCard(accent = Color(0xFFFFF5E4)) {
        Text(
            "Powered by Life360",
            color = Color(0xFFB85D2F),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    Text("Alert activity", fontWeight = FontWeight.Bold, color = obsidian)
    // With no activity entries, this fallback line is the only content under the heading and the
    // loop below draws nothing.
    if (presentation.activity.isEmpty()) Text("Event history is unavailable.", style = MaterialTheme.typography.bodySmall, color = slate)
    // Each entry is destructured into a bold title and a smaller label, shown beside a small
    // crimson dot.
    presentation.activity.forEach { (title, label) ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(9.dp).background(SosCrimson, CircleShape))
            Column {
                Text(title, fontWeight = FontWeight.SemiBold, color = obsidian)
                Text(label, style = MaterialTheme.typography.bodySmall, color = slate)
            }
        }
    }
    // The Do Not Disturb prompt depends only on its handler being present, not on whether the
    // alert is active.
    onAllowDnd?.let { FamSafeTertiaryButton("Allow SOS through Do Not Disturb", it) }
    Spacer(Modifier.height(8.dp))
}
