/*
 * Pairs an issue name with a flag saying whether that issue is currently active.
 */
package com.melrelia.messagingapp.tamper

data class TamperChange(val issue: String, val active: Boolean)
