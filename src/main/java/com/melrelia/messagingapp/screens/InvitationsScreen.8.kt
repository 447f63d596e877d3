/*
 * Builds one row that pairs a fixed caption with a tag showing the contact's sharing state as raw
 * text, colored by that state.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.RelationshipContact
import com.melrelia.messagingapp.components.FamSafeTag
import com.melrelia.messagingapp.ui.theme.emerald
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

// Shows whether location sharing with this contact is active; a missing state reads as "off".
@Composable
internal fun SharingStateRow(contact: RelationshipContact) {
    // SpaceBetween pushes the caption to the start and the tag to the end, and CenterVertically
    // lines up their different heights.
    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Sharing my location:", color = obsidian, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        // Only the exact lowercase string "active" gets emerald, and every other state, null
        // included, gets slate while the tag shows the text as given.
        FamSafeTag(contact.sharing_state ?: "off", if (contact.sharing_state == "active") emerald else slate)
    }
}
