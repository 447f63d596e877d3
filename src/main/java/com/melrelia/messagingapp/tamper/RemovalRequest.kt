package com.melrelia.messagingapp.tamper

/**
 * The wire shape of a removal request. Required fields default to
 * placeholders so that missing values still deserialise.
 */
data class RemovalRequest(
    val id: String = "",
    val child_id: String = "",
    val child_name: String? = null,
    val device_label: String? = null,
    val action: String = "remove_protection",
    val policy_version: Long = -1L,
    val state: String = "",
    val reason: String? = null,
    val created_at: Long = 0L,
    val expires_at: Long = 0L,
    val decided_at: Long? = null,
    val decided_by_name: String? = null,
    val grant_expires_at: Long? = null,
    val consumed_at: Long? = null,
)
