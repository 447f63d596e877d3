package com.melrelia.messagingapp.tamper

/** Protection events grouped per child. */
data class ProtectionInbox(
    val children: List<ProtectionInboxChild> = emptyList(),
)
