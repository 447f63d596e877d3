/*
 * Carries a decision with its key; minutes stays null unless supplied.
 */
package com.melrelia.messagingapp.extratime

data class ExtraTimeDecideBody(
    val decision: String,
    val decision_key: String,
    val minutes: Int? = null,
)
