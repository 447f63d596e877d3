/*
 * Holds one child's protection inbox entry; every field has a default, so an entry can be built
 * when data is absent.
 */
package com.melrelia.messagingapp.tamper

/**
 * Both state fields fall back to "unknown" rather than null.
 */
data class ProtectionInboxChild(
    val user_id: String = "",
    val username: String? = null,
    val issues: List<String> = emptyList(),
    val history: List<ProtectionEvent> = emptyList(),
    val last_report_at: Long? = null,
    val reporting_state: String = "unknown",
    val restriction_state: String = "unknown",
    val protection: ProtectionSummary? = null,
    val request: RemovalRequest? = null,
)
