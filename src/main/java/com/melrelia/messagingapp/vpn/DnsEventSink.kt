package com.melrelia.messagingapp.vpn

/** Device-local receiver for filter decisions. */
interface DnsEventSink {
    /**
     * Every callback defaults to a no-op, so a sink overrides only what it needs.
     */
    fun answered(kind: String) {}
    fun blocked(owner: String?, verdict: Verdict.Block) {}

    /** A blocked query; by default forwarded to [blocked]. */
    fun blockedQuery(owner: String?, name: String, verdict: Verdict.Block) = blocked(owner, verdict)
    fun contacted(owner: String?, name: String, category: String?, blocked: Boolean) {}
}
