package com.melrelia.messagingapp.sos

/** Why the sender closed the SOS: "false_alarm" or "im_ok". */
data class SosCloseRequest(val reason: String)
