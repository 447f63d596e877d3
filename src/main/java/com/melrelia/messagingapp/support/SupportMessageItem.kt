/*
 * Renders one row of a support thread inside a lazy list. It reads the message at the given index
 * and decides from its sender role whether the current user wrote it. That single flag then sets
 * the row's alignment, sender label, bubble colours and test tag. The bubble is at most 320dp
 * wide, MessageBody fills it, and a short timestamp sits underneath.
 */
package com.melrelia.messagingapp.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.obsidian
import com.melrelia.messagingapp.ui.theme.slate

/** Thread row: staff messages LEFT/white, your messages RIGHT/cobalt. */
@Composable
internal fun LazyItemScope.SupportMessageItem(items: List<Any>, scope: LazyItemScope, index: Int) {
    // The cast throws ClassCastException if this entry is not a SupportMessageDto, so the list
    // must hold only messages.
    val msg = items[index] as SupportMessageDto
    // Only the exact, case-sensitive role "admin" counts as staff. Any other value is shown as the
    // user's own message.
    val mine = msg.sender_role != "admin"
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Text(
            text = if (mine) "You" else "FamSafe Support",
            style = MaterialTheme.typography.labelMedium,
            color = slate,
        )
        Surface(
            modifier =
                Modifier.widthIn(max = 320.dp).testTag(
                    if (mine) "support_msg_user" else "support_msg_staff",
                ),
            shape = RoundedCornerShape(16.dp),
            color = if (mine) cobalt else Color.White,
            contentColor = if (mine) Color.White else obsidian,
        ) { MessageBody(msg) }
        Text(
            text = shortTime(msg.created_at),
            style = MaterialTheme.typography.bodySmall,
            color = slate,
        )
    }
}
