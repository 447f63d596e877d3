package com.melrelia.messagingapp.vpn

/**
 * A labelled web exception ending at endsAt, where domain and category are both optional and
 * default to null.
 */
data class WebException(
    val domain: String? = null,
    val category: String? = null,
    val endsAt: Long,
    val label: String,
)
