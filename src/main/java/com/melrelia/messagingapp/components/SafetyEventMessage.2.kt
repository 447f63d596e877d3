/*
 * Renders a safety event as a left-aligned column, with its title in bold label style above its
 * body text and 2 dp between them.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SafetyEventCard(event: SafetyEventMessage) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        // Both texts take LocalContentColor.current, so their color follows whatever content color
        // the enclosing container provides.
        Text(event.title(), color = LocalContentColor.current, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        Text(event.text(), color = LocalContentColor.current, style = MaterialTheme.typography.bodyMedium)
    }
}
