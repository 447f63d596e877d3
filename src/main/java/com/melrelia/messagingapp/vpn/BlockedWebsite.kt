package com.melrelia.messagingapp.vpn

import com.melrelia.messagingapp.extratime.RequestSubject

/**
 * One website denial.
 *
 * Its age is measured relative to the local boot ([boot] + [elapsedAt]), so
 * wall-clock changes don't affect it.
 */
data class BlockedWebsite(
    val id: String,
    val owner: String,
    val login: String,
    val domain: String,
    val category: String?,
    val reason: BlockReason,
    val detail: String,
    val observedAt: Long,
    val elapsedAt: Long,
    val boot: Int
) {
    /**
     * Rebuilds the Verdict.Block from the stored fields. The policy that produced it may have
     * changed since, so this is the recorded decision.
     */
    fun verdict() = Verdict.Block(domain, category, reason, detail)

    /** The access request subject for this site. */
    fun subject() = RequestSubject(
        kind = "website",
        domain = domain,
        blockingReasons = listOf(if (reason == BlockReason.ROUTINE) "routine" else "website"),
        label = domain
    )
}
