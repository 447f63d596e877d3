/*
 * Pairs a pickup flag with a battery value that may be null.
 */
package com.melrelia.messagingapp.components

data class FloatingActivity(
    val pickup: Boolean,
    val battery: Int?,
)
