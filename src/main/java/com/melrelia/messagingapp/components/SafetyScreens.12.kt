/*
 * Draws a centered bold label for a voice or video call option, colouring it Cobalt and marking it
 * selected for accessibility when it matches the current choice, otherwise Slate. A private helper
 * sets a polite live region on a semantics node.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.Cobalt
import com.melrelia.messagingapp.ui.theme.Slate

// Label for one call-type option; highlighted and marked selected when it matches the current choice.
@Composable
fun CallTypeLabel(selectedVideo: Boolean, buttonVideo: Boolean) {
    // The label text depends only on buttonVideo. For example, selectedVideo true with buttonVideo
    // false shows "Voice call" in Slate, not selected.
    Text(
        text = if (buttonVideo) "Video call" else "Voice call",
        modifier = Modifier
            .padding(12.dp)
            .semantics {
                // The same equality drives the colour below, so the visual highlight and the
                // accessibility state always agree. Two false values also match, which highlights
                // the voice option.
                selected = selectedVideo == buttonVideo
            },
        color = if (selectedVideo == buttonVideo) Cobalt else Slate,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

// Announces changes to this node politely to accessibility services.
private fun SemanticsPropertyReceiver.setLiveRegionPolite() {
    // Polite makes accessibility services announce the change after current speech instead of
    // interrupting it.
    liveRegion = LiveRegionMode.Polite
}
