/*
 * Acknowledgement payload for a command: a stage, an optional failure code and an optional device
 * report.
 */
package com.melrelia.messagingapp.utils

data class CommandAckBody(
    val stage: String,
    val failure_code: String? = null,
    val reported: CommandReport? = null,
)
