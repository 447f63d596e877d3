/*
 * Snapshot of one bubble conversation for the UI: the peer's identity, optional location, messages
 * and group details.
 */
package com.melrelia.messagingapp.components

import com.melrelia.messagingapp.api.LocationDto
import com.melrelia.messagingapp.local.MessageEntity

data class BubbleSessionUi(
    val userId: String,
    val username: String,
    val avatarUrl: String? = null,
    val location: LocationDto? = null,
    val messages: List<MessageEntity> = emptyList(),
    val isGroup: Boolean = false,
    val lastSenderName: String? = null,
)
