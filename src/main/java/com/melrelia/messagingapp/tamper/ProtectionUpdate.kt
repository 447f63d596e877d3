/*
 * Holds a single enabled flag as an immutable value with structural equality.
 */
package com.melrelia.messagingapp.tamper

data class ProtectionUpdate(
    val enabled: Boolean,
)
