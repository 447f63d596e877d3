/*
 * Small Compose pieces for an SOS alert screen, each drawing one part of a SosPresentation: the
 * list of responders, the label of the respond button, and the alert's location with an optional
 * directions button. The label and location pieces have no container of their own, so their
 * children are laid out by whatever Row, Column or button content the caller places them in.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/** The guardians on their way, each as (name, status); an "On the way" status gets the green dot. */
@Composable
internal fun SosResponders(presentation: SosPresentation) {
    // Each responder is taken apart as a (name, status) pair, and each gets its own row; an empty
    // list draws nothing.
    presentation.responders.forEach { (name, status) ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The match is a case-sensitive prefix test, so "On the way (5 min)" gets the accent
            // dot while "on the way" or "Arrived" falls back to slate.
            Box(
                Modifier.size(9.dp).background(
                    if (status.startsWith("On the way")) Color(0xFF137759) else slate,
                    CircleShape,
                )
            )
            // Giving the name weight 1 lets it take the leftover width, which pushes the status
            // text to the row's trailing edge.
            Text(name, modifier = Modifier.weight(1f), color = obsidian, fontWeight = FontWeight.SemiBold)
            Text(status, color = slate, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The respond button's label, following this guardian's response. */
@Composable
internal fun SosRespondButtonLabel(presentation: SosPresentation) {
    // The icon has no content description, so accessibility services read only the text label that
    // follows it.
    Icon(Icons.Outlined.Check, null)
    Spacer(Modifier.width(8.dp))
    Text(
        when (presentation.response) {
            // Only Sending and Approved get their own wording; every other response value,
            // including one with no reply yet, shows the default label.
            RequestPresentation.Sending -> "Confirming…"
            RequestPresentation.Approved -> "You're on the way (confirmed)"
            else -> "I'm on my way"
        }
    )
}

/** Where the alert came from; directions are offered only when [onLocation] is given. */
@Composable
internal fun SosAlertLocation(presentation: SosPresentation, onLocation: (() -> Unit)?) {
    Icon(Icons.Outlined.LocationOn, null, tint = sosCrimson)
    // With no location attached, a fixed explanatory sentence takes the place of the address.
    Text(presentation.location ?: "No location snapshot was attached to this alert.", color = slate)
    // When the caller passes null, the directions button is not drawn at all, instead of being
    // drawn disabled.
    if (onLocation != null) {
        FamSafeTertiaryButton("Directions in Maps", onLocation, icon = Icons.Outlined.OpenInNew)
    }
}
