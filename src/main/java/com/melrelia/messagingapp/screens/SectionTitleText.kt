/*
 * Shows a section title, bold when the shared section state equals it; reading section.value
 * recomposes the text whenever the selection changes.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun SectionTitleText(
    title: String,
    section: MutableState<String>,
) {
    Text(
        text = title,
        fontWeight = if (section.value == title) FontWeight.Bold else FontWeight.Normal,
    )
}
