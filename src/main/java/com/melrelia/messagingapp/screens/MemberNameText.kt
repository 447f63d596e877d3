/*
 * Shows a member's name, bold only when its id equals activeChildId, so the selected child stands
 * out.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun MemberNameText(
    member: ControlsMember,
    activeChildId: String?,
) {
    Text(
        text = member.name,
        fontWeight = if (member.id == activeChildId) FontWeight.Bold else FontWeight.Normal,
    )
}
