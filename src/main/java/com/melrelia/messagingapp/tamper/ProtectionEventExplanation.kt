package com.melrelia.messagingapp.tamper

/**
 * Parent-facing explanation derived from a protection event.
 * [observed] states what the phone reported.
 */
data class ProtectionEventExplanation(
    val component: String,
    val observed: String,
    val impact: String,
    val advice: String,
)
