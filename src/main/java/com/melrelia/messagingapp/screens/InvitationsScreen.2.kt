/*
 * Renders the scrollable body of the invitation acceptance dialog: a headline picked from the
 * resolved text, the fetched preview or a loading fallback, then permission notes chosen by the
 * preview's type string. The state holders belong to the caller. This composable only reads
 * preview and resolvedText and passes noExistingMembership on to RoleOptions.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.InvitationPreview
import com.melrelia.messagingapp.ui.theme.Alabaster
import com.melrelia.messagingapp.ui.theme.DesignLine
import com.melrelia.messagingapp.ui.theme.Obsidian
import com.melrelia.messagingapp.ui.theme.Slate

// Body of the invitation acceptance dialog: headline plus the permission notes for the invitation type.
@Composable
private fun invitationAcceptanceContent(
    preview: MutableState<InvitationPreview?>,
    resolvedText: MutableState<String?>,
    noExistingMembership: MutableState<String?>,
) {
    // Capping the height at 360dp and adding vertical scroll keeps long notes inside a bounded
    // dialog instead of letting them stretch it.
    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Headline precedence: resolvedText first, then the preview, then the loading text. With
        // resolvedText null and a preview present, it shows "Connect with <inviter_name>?".
        Text(resolvedText.value ?: preview.value?.let { "Connect with ${it.inviter_name}?" } ?: "Checking invitation…", color = Obsidian, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)

        // The child notes and role options hide as soon as resolvedText is set, while the adult
        // and friend notes below ignore resolvedText and stay visible.
        if (preview.value?.type == "FAMILY_CHILD" && resolvedText.value == null) {
            Text("This parent can manage your apps and screen time, view current/history locations, receive safety alerts and SOS audio, and request a visible live microphone session. Platform permissions still apply.", color = Slate, style = MaterialTheme.typography.bodySmall)
            Surface(shape = RoundedCornerShape(12.dp), color = Alabaster, border = BorderStroke(1.dp, DesignLine), modifier = Modifier.fillMaxWidth()) {
                RoleOptions(noExistingMembership)
            }
        }

        // Types are matched as exact strings, so a null or unlisted type shows only the headline.
        if (preview.value?.type == "FAMILY_ADULT") {
            Text("Adult family membership only. Your role and existing guardianship stay unchanged. No parental, location, microphone or SOS privileges are granted.", color = Slate, style = MaterialTheme.typography.bodySmall)
        }

        if (preview.value?.type == "FRIEND") {
            Text("Chat and meeting messages are available. Live location sharing starts OFF. No parental or microphone permissions.", color = Slate, style = MaterialTheme.typography.bodySmall)
        }
    }
}
