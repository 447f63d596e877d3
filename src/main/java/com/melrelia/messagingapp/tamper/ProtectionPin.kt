/*
 * Holds a protection PIN and its lifetime, which defaults to 900.
 */
package com.melrelia.messagingapp.tamper

data class ProtectionPin(val pin: String = "", val expires_in: Int = 900)
