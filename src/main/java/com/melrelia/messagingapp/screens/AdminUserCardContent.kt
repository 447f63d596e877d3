/*
 * Draws one card row in the admin users list: an initial-letter avatar, the user's name and
 * e-mail, a role badge and a profile button. The badge content and the click handler are each
 * wrapped in remember with keys, so recomposing the row reuses the same objects until the user,
 * role or selection state changes.
 */
package com.melrelia.messagingapp.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrelia.messagingapp.api.AdminUserDto
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/** 40 dp circle with the first letter of [name]. */
@Composable
internal fun BoxAvatar(name: String) {
    Box(
        modifier = Modifier.size(40.dp).background(cobalt.copy(alpha = 0.12f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Shows only the first character, upper-cased, so "sam" appears as "S".
        Text(name.take(1).uppercase(), color = cobalt, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

/**
 * One row of the admin users list: avatar, name and e-mail, the role badge and the button that
 * selects the user for the profile sheet. [roleStr] is the upper-cased role.
 */
@Composable
internal fun AdminUserCardContent(
    user: AdminUserDto,
    isSuper: Boolean,
    roleStr: String,
    selectedUserId: MutableState<String?>,
) {
    // The context is used only to look up the localized profile-button label.
    val context = LocalContext.current
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        BoxAvatar(user.username)
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the text column take the leftover width, which keeps the badge and the
        // button at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(user.username, color = obsidian, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text(user.email, color = slate, fontSize = 12.sp)
        }
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = if (isSuper) Color(0xFF6343AC).copy(alpha = 0.12f) else Color(0xFFF1F5F9),
            content = remember(isSuper, user, roleStr) { RoleBadgeText(isSuper, user, roleStr) },
        )
        // The click handler from SelectUserAction is kept across recompositions until the user or
        // the selection state holder changes.
        TextButton(onClick = remember(user, selectedUserId) { SelectUserAction(user, selectedUserId) }) {
            // The button label comes from AppStrings for the current context and is not a
            // hard-coded string.
            Text(AppStrings.get(context, AppStrings.Key.VIEW_PROFILE), color = cobalt, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
    }
}
