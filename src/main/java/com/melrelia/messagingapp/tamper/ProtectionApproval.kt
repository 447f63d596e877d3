/*
 * Request body for approve: the PIN and its target policy version.
 */
package com.melrelia.messagingapp.tamper

data class ProtectionApproval(val pin: String, val policy_version: Long)
