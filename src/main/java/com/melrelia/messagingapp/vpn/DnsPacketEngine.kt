package com.melrelia.messagingapp.vpn

import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * The tunnel-side DNS front end: hostile packets in, filtered DNS out.
 *
 * Upstream forwarding happens on [workers]. [write] is called from whichever
 * thread finished, so the caller must make it thread-safe.
 */
class DnsPacketEngine(
    private val policy: () -> WebFilterPolicy,
    private val upstream: DnsUpstream,
    private val workers: Executor,
    private val write: (ByteArray) -> Unit,
    private val events: DnsEventSink = object : DnsEventSink {},
    private val mtu: Int = 4096,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // TCP queries resolve with viaUdp false, so there is no truncation retry and no MTU fitting.
    private val tcp = DnsTcpResponder(write) { query, reply -> resolve(query, false, reply) }

    @Throws(IOException::class)
    fun onPacket(buf: ByteArray, len: Int) {
        val ip = IpPacket.parse(buf, len) ?: return
        when (ip.protocol) {
            6 -> tcp.handle(ip) // TCP
            17 -> { // UDP
                val u = UdpDatagram.parse(ip) ?: return
                if (u.destinationPort != 53) return // never act as a general relay
                // A null reply, which comes from a query under 12 bytes, writes nothing.
                resolve(u.data, true) { reply ->
                    if (reply != null) write(UdpDatagram.reply(ip, u, fit(ip, u.data, reply)))
                }
            }
            else -> {} // not DNS and not for us to answer
        }
    }

    /**
     * Resolve one query and hand back a response to write, or null when the
     * query is too short to answer. Local, blocked and offline answers cost
     * no thread; everything else forwards on [workers].
     */
    fun resolve(query: ByteArray, viaUdp: Boolean, reply: (ByteArray?) -> Unit) {
        val q = DnsMessage.parseQuery(query)
        if (q == null) {
            events.answered("formerr")
            return reply(DnsMessage.formErr(query))
        }
        // The owner and the verdict come from the same snapshot even if the policy changes
        // mid-query.
        val p = policy() // one policy snapshot per query
        val owner = p.owner
        val verdict = p.decide(q.name, clock())
        when (verdict) {
            is Verdict.Local -> {
                // Any other query for a local name gets no records, only verdict.rcode.
                val ans = if (verdict.ipv4 != null && q.type == DnsMessage.TYPE_A) {
                    // Time zero: a guest must never cache the captive address.
                    listOf(DnsMessage.answer(DnsMessage.TYPE_A, ttl = 0, verdict.ipv4))
                } else {
                    emptyList()
                }
                // Local answers are not reported as contacts.
                events.answered("local")
                reply(DnsMessage.response(query, q, verdict.rcode, ans))
            }
            is Verdict.Block -> {
                // Block for everyone, surface for the owner.
                if (counts(q)) events.contacted(owner, q.name, verdict.category, blocked = true)
                events.blockedQuery(owner, q.name, verdict)
                events.answered("blocked")
                reply(DnsMessage.response(query, q, DnsMessage.RCODE_NXDOMAIN))
            }
            is Verdict.Allow, Verdict.Forward -> {
                // Only allowed (categorised) queries are reported as contacts.
                if (verdict is Verdict.Allow && counts(q)) {
                    events.contacted(owner, q.name, verdict.category, blocked = false)
                }
                if (!upstream.available()) {
                    events.answered("offline")
                    return reply(DnsMessage.response(query, q, DnsMessage.RCODE_SERVFAIL))
                }
                try {
                    workers.execute {
                        // Any exception becomes null and ends as SERVFAIL. A query that arrived
                        // over TCP tries TCP upstream first and falls back to UDP when that yields
                        // null.
                        val raw = runCatching { if (viaUdp) upstream.udp(query) else upstream.tcp(query) ?: upstream.udp(query) }.getOrNull()
                        // A truncated UDP answer says "ask over TCP", so the
                        // query is retried over TCP upstream.
                        val raw2 = if (raw != null && viaUdp && DnsMessage.truncated(raw)) {
                            // If the TCP retry fails, the truncated UDP answer is relayed as it
                            // is.
                            runCatching { upstream.tcp(query) }.getOrNull() ?: raw
                        } else {
                            raw
                        }
                        // This is checked after the retry, so a TCP answer must match the question
                        // too.
                        val out = raw2?.takeIf { DnsMessage.matches(query, q, it) }
                        // Outcome, never content.
                        events.answered(if (out == null) "servfail" else "forwarded")
                        reply(out ?: DnsMessage.response(query, q, DnsMessage.RCODE_SERVFAIL))
                    }
                } catch (e: RejectedExecutionException) {
                    events.answered("dropped") // the query goes unanswered
                }
            }
        }
    }

    // Only A queries are reported as contacts.
    private fun counts(q: DnsQuestion) = q.type == DnsMessage.TYPE_A

    /**
     * Fit an answer inside one tunnel MTU, returning the query's own truncated
     * answer so the stub resolver retries over TCP (which we serve).
     */
    private fun fit(ip: IpPacket, query: ByteArray, reply: ByteArray): ByteArray {
        // This is the IP plus UDP header size: 20 + 8 for IPv4, 40 + 8 for IPv6. With mtu 4096, an
        // IPv4 reply of up to 4068 bytes goes out whole.
        val overhead = if (ip.version == 4) 28 else 48
        if (reply.size + overhead <= mtu) return reply
        // An unparsable query yields only a 12-byte FORMERR or nothing, and is returned whole.
        val q = DnsMessage.parseQuery(query) ?: return reply
        return DnsMessage.truncate(reply, q)
    }
}
