package com.melrelia.messagingapp.tamper

/**
 * Protection state as shown on the protection card: policy, last report,
 * effective state and whether the viewer may manage it.
 */
data class ProtectionStatus(
    val policy: ProtectionPolicy = ProtectionPolicy(),
    val report: ProtectionReport? = null,
    val state: String = "unconfirmed",
    val can_manage: Boolean = false,
    val supervised: Boolean = false,
)
