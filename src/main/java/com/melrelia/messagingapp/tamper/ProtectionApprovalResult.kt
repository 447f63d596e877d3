/*
 * Reply to approve and consume; absent fields keep defaults false and -1.
 */
package com.melrelia.messagingapp.tamper

data class ProtectionApprovalResult(
    val success: Boolean = false,
    val policy_version: Long = -1
)
