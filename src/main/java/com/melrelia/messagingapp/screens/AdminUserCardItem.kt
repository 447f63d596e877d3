/*
 * Renders one admin user row in a lazy list. It picks the user at index, derives an uppercased
 * role and a flag from it, and wraps AdminUserCardContent in a white rounded card with a thin
 * border. selectedUserId is passed through unchanged.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.api.AdminUserDto
import com.melrelia.messagingapp.ui.theme.designLine

/** Admin users list row. */
@Composable
internal fun LazyItemScope.AdminUserCardItem(
    items: List<AdminUserDto>,
    selectedUserId: MutableState<String?>,
    index: Int,
) {
    val u = items[index]
    // Uppercasing makes the check below case-insensitive: role "superadmin" gives r "SUPERADMIN"
    // and isBot true.
    val r = u.role.uppercase()
    val isBot = r.contains("SUPER")
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, designLine),
    ) {
        AdminUserCardContent(u, isBot, r, selectedUserId)
    }
}
