package com.melrelia.messagingapp.sos

/** Phases of the sender-side SOS flow. */
internal enum class SosSenderPhase { Idle, Sending, Active, Unconfirmed, Cancelling, Cancelled, Resolved }
