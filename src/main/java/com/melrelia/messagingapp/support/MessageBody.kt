package com.melrelia.messagingapp.support

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The text inside a thread bubble; colours come from the bubble's contentColor. */
@Composable
internal fun MessageBody(msg: SupportMessageDto) {
    Text(
        text = msg.message.orEmpty(),
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
    )
}
