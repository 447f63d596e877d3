/*
 * Holds web filtering rules as sets; defaults give a disabled filter with empty sets.
 */
package com.melrelia.messagingapp.vpn

data class WebRules(
    val version: Long = 0,
    val enabled: Boolean = false,
    val blockedCategories: Set<String> = emptySet(),
    val blockedDomains: Set<String> = emptySet(),
    val allowedDomains: Set<String> = emptySet(),
    val blockUnknown: Boolean = false,
)
