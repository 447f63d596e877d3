/*
 * Snake_case rules payload that converts into WebRules. WebFilterPolicy.validateDomain judges each
 * domain: toRules silently drops failures while rejectedRules reports them.
 */
package com.melrelia.messagingapp.vpn

data class WebRulesDto(
    val child_id: String? = null,
    val version: Long = 0,
    val enabled: Boolean = false,
    val blocked_categories: List<String> = emptyList(),
    val blocked_domains: List<String> = emptyList(),
    val allowed_domains: List<String> = emptyList(),
    val block_unknown: Boolean = false,
    val updated_at: Long? = null,
    val command: WebRulesCommandDto? = null,
    val last_applied: WebRulesCommandDto? = null,
) {
    /**
     * Lists become sets, so repeats collapse: two entries that canonicalize alike leave one
     * category.
     */
    fun toRules(): WebRules = WebRules(
        version = version,
        enabled = enabled,
        blockedCategories = blocked_categories.map(::canonicalCategory).toSet(),
        blockedDomains = blocked_domains.mapNotNull { WebFilterPolicy.validateDomain(it).getOrNull() }.toSet(),
        allowedDomains = allowed_domains.mapNotNull { WebFilterPolicy.validateDomain(it).getOrNull() }.toSet(),
        blockUnknown = block_unknown,
    )

    /**
     * Blocked entries come first; an invalid domain listed in both lists appears twice.
     */
    fun rejectedRules(): List<String> =
        (blocked_domains + allowed_domains).filter { WebFilterPolicy.validateDomain(it).isFailure }
}
