package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.sos.SosSenderPhase
import com.melrelia.messagingapp.sos.SosSenderUi
import com.melrelia.messagingapp.sos.SosTone
import com.melrelia.messagingapp.ui.theme.blueFaint
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/**
 * Maps each tone to a fixed colour. Because this when is an expression, it must cover every
 * SosTone, so adding a tone will not compile until it gets a colour here.
 */
fun sosToneColor(tone: SosTone): Color = when (tone) {
    SosTone.Good -> Color(0xFF137759)
    SosTone.Warning -> sosCrimson
    SosTone.Waiting -> Color(0xFF8A5A12)
    SosTone.Neutral -> slate
}

/**
 * Stateless apart from pending, so the caller must pass a new state whenever phase, busy,
 * guardians or closed change.
 */
@Composable
internal fun SosSenderContent(
    state: SosSenderUi,
    onFalseAlarm: () -> Unit,
    onImOk: () -> Unit,
    onEmergencyCall: () -> Unit,
    onMessageFamily: () -> Unit,
    onClose: () -> Unit,
) {
    // Close action ("im_ok" or "false_alarm") waiting for confirmation; reset when the phase changes.
    var pending by remember(state.phase) { mutableStateOf<String?>(null) }
    // Every phase except Idle counts as active unless closed is set. For example, phase Cancelled
    // with closed false still shows the emergency card and the "Are you safe now?" buttons.
    val active = state.phase != SosSenderPhase.Idle && !state.closed
    SafetyPage {
        // When active is false the label is "SOS CLOSED" if closed is set; otherwise it is "SOS",
        // which only happens for Idle when not closed.
        SafetyBrand(if (active) "SOS ACTIVE" else if (state.closed) "SOS CLOSED" else "SOS", sos = active)
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = if (active) emergencyDeep else obsidian,
        ) {
            // Both branches pass a Brush to background. The inactive one uses two identical stops,
            // so it draws a flat obsidian fill that matches the Surface colour.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (active) Brush.linearGradient(listOf(emergencyDeep, Color(0xFFE4415C)))
                        else Brush.linearGradient(listOf(obsidian, obsidian))
                    )
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (active) Icons.Outlined.Warning else Icons.Outlined.CheckCircle, null, modifier = Modifier.size(34.dp), tint = Color.White)
                    // The pill is keyed on phase, not on active or closed, so it can read
                    // "RESOLVED" while the brand line reads "SOS CLOSED".
                    StatusPill(
                        when (state.phase) {
                            SosSenderPhase.Active -> "ACTIVE"
                            SosSenderPhase.Sending -> "SENDING"
                            SosSenderPhase.Unconfirmed -> "NOT CONFIRMED"
                            SosSenderPhase.Cancelling -> "CANCELLING"
                            SosSenderPhase.Cancelled -> "CANCELLED"
                            SosSenderPhase.Resolved -> "RESOLVED"
                            SosSenderPhase.Idle -> "NOT ACTIVE"
                        },
                        color = Color.White,
                        containerColor = Color.White.copy(alpha = .18f),
                    )
                    Spacer(Modifier.weight(1f))
                    // The start text is drawn only when started is non-null. The weighted spacer
                    // before it pushes it to the right edge.
                    state.started?.let { Text(it, color = Color.White, style = MaterialTheme.typography.labelMedium) }
                }
                // The polite live region makes accessibility services announce headline changes as
                // the phase moves on, without interrupting current speech.
                Text(state.headline, color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                Text(state.detail, color = Color.White.copy(alpha = .92f), style = MaterialTheme.typography.bodyMedium)
                // busy also drives the loading state of the confirm button below, so one flag
                // covers both indicators.
                if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Color.White, trackColor = Color.White.copy(alpha = .25f))
            }
        }
        // An error shows between the header card and the rest of the page, and only while
        // state.error is non-null.
        state.error?.let { FamSafeStatus(it, error = true) }

        // The call card appears only while active, and it always invokes onEmergencyCall. The app
        // itself never dials.
        if (active) {
            FamSafeCard(color = Color(0xFFFFF5E4), horizontalPadding = 14.dp, verticalPadding = 8.dp) {
                Text("If you are in immediate danger", color = Color(0xFF805B28), fontWeight = FontWeight.Bold)
                Text("Call your local emergency number. FamSafe alerts your family; it does not contact emergency services.", color = Color(0xFF805B28), style = MaterialTheme.typography.bodySmall)
                FamSafeDestructiveButton("Open phone to call for help", onEmergencyCall, Modifier.fillMaxWidth(), icon = Icons.Outlined.Call, loading = false)
            }
        }

        Text("Your family", color = obsidian, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        FamSafeCard(horizontalPadding = 12.dp, verticalPadding = 10.dp) {
            // With no guardians, the text depends on phase being exactly Active. Every other
            // phase, including Sending and Unconfirmed, shows the waiting text instead.
            if (state.guardians.isEmpty()) Text(
                if (state.phase == SosSenderPhase.Active) "No paired guardian could receive this SOS." else "Guardian status appears when FamSafe confirms your SOS.",
                color = slate,
                style = MaterialTheme.typography.bodySmall,
            )
            state.guardians.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.size(36.dp).background(blueFaint, RoundedCornerShape(11.dp)), contentAlignment = Alignment.Center) {
                        // The avatar uses the first two characters of the name, uppercased:
                        // "maria" gives "MA", a one-character name gives one letter, and an empty
                        // name leaves the box blank.
                        Text(row.name.take(2).uppercase(), color = cobalt, fontWeight = FontWeight.Bold)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(row.name, color = obsidian, fontWeight = FontWeight.SemiBold)
                        Text(row.status, color = sosToneColor(row.tone), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                    }
                    // The dot uses the same sosToneColor as the status text, so the two always
                    // agree for a row.
                    Box(modifier = Modifier.size(10.dp).background(sosToneColor(row.tone), CircleShape))
                }
            }
            // The message button sits inside the guardian card and is always shown, even when
            // there are no guardians.
            FamSafeSecondaryButton("Message my family", onMessageFamily, Modifier.fillMaxWidth(), icon = Icons.Outlined.ChatBubbleOutline)
        }
        Text("Location shared with this SOS", color = obsidian, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        FamSafeCard(horizontalPadding = 12.dp, verticalPadding = 4.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.LocationOn, null, tint = sosCrimson)
                // label and detail are read directly, so state.location must always be present.
                // There is no fallback for a missing location.
                Column { Text(state.location.label, fontWeight = FontWeight.SemiBold); Text(state.location.detail, color = slate, style = MaterialTheme.typography.bodySmall) }
            }
            Text("Only authorised guardians and existing emergency administrators can see this location.", color = slate, style = MaterialTheme.typography.bodySmall)
        }

        // The inactive branch shows a single button that calls onClose. It reads "Done" after
        // closure and "Back" otherwise.
        if (active) {
            Text("Are you safe now?", color = obsidian, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // With nothing pending, both choices are enabled only when canCancel is true, and
            // tapping one only records it without calling anything. Any non-null pending value
            // shows the confirmation card instead.
            when (pending) {
                null -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    FamSafePrimaryButton("I'm OK", { pending = "im_ok" }, Modifier.weight(1f), enabled = state.canCancel, icon = Icons.Outlined.CheckCircle)
                    FamSafeSecondaryButton("False alarm", { pending = "false_alarm" }, Modifier.weight(1f), enabled = state.canCancel, icon = Icons.Outlined.Close)
                }
                else -> FamSafeCard(color = blueFaint, horizontalPadding = 14.dp, verticalPadding = 10.dp) {
                    // Only "im_ok" gets the OK wording; any other pending value is worded as a
                    // false alarm.
                    Text(if (pending == "im_ok") "Tell your family you're OK?" else "Cancel this SOS as a false alarm?", fontWeight = FontWeight.Bold)
                    Text("FamSafe will send closure to your guardians. Offline or older apps may still need local acknowledgement. Your SOS history stays on record.", color = slate, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // The click handler copies pending into a local before clearing it, so the
                        // choice survives the reset. "im_ok" calls onImOk and anything else calls
                        // onFalseAlarm. Clearing pending first returns the UI to the two buttons
                        // even if the phase never changes.
                        FamSafePrimaryButton(
                            "Yes, confirm",
                            { val choice = pending; pending = null; if (choice == "im_ok") onImOk() else onFalseAlarm() },
                            Modifier.weight(1f),
                            loading = state.busy,
                        )
                        // Backing out just clears pending and fires no callback, so the SOS state
                        // is untouched.
                        FamSafeSecondaryButton("Keep SOS active", { pending = null }, Modifier.weight(1f))
                    }
                }
            }
        } else FamSafePrimaryButton(if (state.closed) "Done" else "Back", onClose, Modifier.fillMaxWidth())
        // Adds trailing space after the last action inside SafetyPage.
        Spacer(Modifier.height(8.dp))
    }
}
