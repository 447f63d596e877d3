/*
 * Draws a small, heavy-weight role label as an object that is itself a @Composable () -> Unit, so
 * it can fill any composable content slot.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.api.AdminUserDto
import com.melrelia.messagingapp.ui.theme.slate

internal class RoleBadgeText(
    private val isSuper: Boolean,
    private val user: AdminUserDto,
    private val roleStr: String,
) : (@Composable () -> Unit) {
    @Composable
    override operator fun invoke() {
        // isSuper is checked before role, so a super user whose role is "admin" still gets the
        // purple tint; any other role falls back to slate.
        Text(roleStr, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), if (isSuper) Color(0xFF6343AC) else if (user.role == "admin") Color(0xFFB84240) else slate, 9.sp, fontWeight = FontWeight.Black)
    }
}
