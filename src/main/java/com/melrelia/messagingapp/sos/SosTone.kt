package com.melrelia.messagingapp.sos

/** How a guardian's status line is coloured on the sender's screen. */
enum class SosTone { Good, Warning, Waiting, Neutral }
