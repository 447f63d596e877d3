package com.melrelia.messagingapp.utils

/** A command acknowledgement that is still pending, tagged with its owning account. */
data class PendingAck(val owner: String, val command_id: String, val body: CommandAckBody)
