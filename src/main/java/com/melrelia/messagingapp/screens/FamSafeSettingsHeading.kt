package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.melrelia.messagingapp.ui.theme.slate

/**
 * Small bold label in slate that opens a group of settings rows, with [topPad] above and
 * [bottomPad] below.
 */
@Composable
fun FamSafeSettingsHeading(
    text: String,
    topPad: Dp,
    bottomPad: Dp,
) {
    Text(
        text = text,
        color = slate,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = topPad, bottom = bottomPad),
    )
}
