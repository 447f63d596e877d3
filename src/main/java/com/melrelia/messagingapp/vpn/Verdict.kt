package com.melrelia.messagingapp.vpn

/** The outcome for one query. */
sealed class Verdict {
    /** Answered from a rule; [category] may be null. */
    data class Allow(val category: String?, val reason: String) : Verdict()

    /** Answered locally with the given rcode and optional IPv4 address. */
    data class Local(val rcode: Int, val ipv4: ByteArray? = null) : Verdict()

    /** Blocked query for [domain], with the reason and a detail text. */
    data class Block(
        val domain: String,
        val category: String?,
        val reason: BlockReason,
        val detail: String,
    ) : Verdict()

    /** Forward upstream with the query as received. */
    data object Forward : Verdict()
}
