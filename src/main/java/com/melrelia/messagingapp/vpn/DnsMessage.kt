package com.melrelia.messagingapp.vpn

import com.melrelia.messagingapp.vpn.IpPacket.Companion.put16
import com.melrelia.messagingapp.vpn.IpPacket.Companion.put32
import com.melrelia.messagingapp.vpn.IpPacket.Companion.u16

/**
 * The DNS message facts the tunnel decides on, and nothing else. Requests are
 * treated as hostile from the moment they arrive: a query that is
 * anything but a single well-formed lookup is refused outright, never parsed
 * further and never forwarded. Pure logic — the VPN service owns the sockets.
 */
object DnsMessage {

    /** DNS rcodes written into filtered answers. */
    const val RCODE_NOERROR = 0
    const val RCODE_FORMERR = 1
    const val RCODE_SERVFAIL = 2
    const val RCODE_NXDOMAIN = 3
    const val RCODE_REFUSED = 5

    const val TYPE_A = 1
    const val TYPE_AAAA = 28

    private const val MAX_NAME = 253 // presentation-form name length limit

    /**
     * Facts of a query, or null if it must be refused. Strict by design: DNS
     * is uncompressed in queries, names carry letters/digits/dash/underscore
     * only, and anything that is not exactly one question is not a query we
     * answer.
     */
    fun parseQuery(b: ByteArray): DnsQuestion? {
        if (b.size < 12) return null
        val flags = u16(b, 2)
        if (flags and 0x8000 != 0) return null           // QR=1: not a query
        if ((flags ushr 11) and 0xF != 0) return null    // opcode: standard only
        // TC is not checked: a truncated query is still a complete question,
        // and nothing after the question is parsed.
        if (u16(b, 4) != 1) return null                  // qdcount != 1
        // ARCOUNT is not checked, so a query carrying an additional record such as an EDNS OPT
        // still passes. response() does not echo that record.
        if (u16(b, 6) != 0) return null                  // ancount
        if (u16(b, 8) != 0) return null                  // nscount

        val sb = StringBuilder()
        var i = 12
        while (true) {
            if (i >= b.size) return null
            val len = b[i].toInt() and 0xFF
            // A root query ends here at once and yields an empty name.
            if (len == 0) { i++; break }
            if (len and 0xC0 != 0 || len > 63) return null // compression/extended
            if (i + 1 + len > b.size) return null
            if (sb.isNotEmpty()) sb.append('.')
            for (k in (i + 1)..(i + len)) {
                val c = (b[k].toInt() and 0xFF).toChar()
                // Letters and digits are limited to ASCII. Bytes 0x80 and up map to Latin-1 chars
                // that isLetterOrDigit can accept, so they are rejected separately.
                if ((!c.isLetterOrDigit() || c >= '\u0080') && c != '-' && c != '_') return null
                sb.append(c.lowercaseChar())
            }
            // This is checked after each label, so a name is refused as soon as it passes 253
            // characters, dots included.
            if (sb.length > MAX_NAME) return null
            i += 1 + len
        }
        if (i + 4 > b.size) return null
        return DnsQuestion(
            id = u16(b, 0),
            name = sb.toString(), // lowercased, trailing dot never present
            type = u16(b, i),
            qclass = u16(b, i + 2),
            questionEnd = i + 4,
            recursionDesired = flags and 0x0100 != 0,
        )
    }

    /**
     * A reply for [q] carrying [answers] (already fully encoded, e.g. via
     * [answer]): id copied, QR/RA set, RD echoed, TC cleared, counts rewritten,
     * authority and additional dropped. Anything past the question in the
     * original is dropped too — only the question section is echoed.
     */
    fun response(query: ByteArray, q: DnsQuestion, rcode: Int, answers: List<ByteArray> = emptyList()): ByteArray {
        val out = ByteArray(q.questionEnd + answers.sumOf { it.size })
        System.arraycopy(query, 0, out, 0, q.questionEnd)
        // Only the low four bits of rcode fit in the header. RA is always set.
        val flags = 0x8000 or 0x0080 or (if (q.recursionDesired) 0x0100 else 0) or (rcode and 0xF)
        //           QR               RA
        put16(out, 2, flags)
        put16(out, 6, answers.size) // ancount
        put16(out, 8, 0)            // nscount
        put16(out, 10, 0)           // arcount
        var p = q.questionEnd
        for (a in answers) { System.arraycopy(a, 0, out, p, a.size); p += a.size }
        return out
    }

    /**
     * One answer record: name by compression pointer to the question at
     * offset 12, class IN.
     */
    fun answer(type: Int, ttl: Long, rdata: ByteArray): ByteArray {
        val out = ByteArray(12 + rdata.size)
        // Pointer 0xC00C names offset 12, where response() leaves the question name, so the record
        // is only valid inside such a message.
        out[0] = 0xC0.toByte()
        out[1] = 0x0C
        put16(out, 2, type)
        put16(out, 4, 1)    // class IN
        put32(out, 6, ttl)
        put16(out, 10, rdata.size)
        System.arraycopy(rdata, 0, out, 12, rdata.size)
        return out
    }

    /** FORMERR for a parseable header whose question is not one we serve. */
    fun formErr(query: ByteArray): ByteArray? {
        if (query.size < 12) return null
        // Only the header is kept and all four counts are zeroed, so the FORMERR carries no
        // question. RD and opcode are not echoed.
        val out = query.copyOf(12)
        put16(out, 2, 0x8001) // QR | RCODE FORMERR
        for (k in 4..11) out[k] = 0
        return out
    }

    /**
     * An upstream answer may be forwarded only if it answers THIS question:
     * same id, a response, one question, and that question equal to ours byte
     * for byte — case-insensitively within the name; the trailing QTYPE/QCLASS
     * bytes are matched exactly. Anything else is refused rather than relayed
     * (poisoning guard).
     */
    fun matches(query: ByteArray, q: DnsQuestion, response: ByteArray): Boolean {
        // The byte reads below need the response to be at least questionEnd long.
        if (response.size < q.questionEnd) return false
        if (u16(response, 0) != q.id) return false
        if (u16(response, 2) and 0x8000 == 0) return false // QR must be 1
        if (u16(response, 4) != 1) return false
        for (i in 12 until q.questionEnd) {
            val qb = query[i]
            val rb = response[i]
            if (qb == rb) continue
            // Only DNS names are case-insensitive, and the name is exactly
            // everything before QTYPE(2)+QCLASS(2) — a later octet must match
            // byte for byte.
            val inName = i < q.questionEnd - 4
            // Case folding applies only when both bytes are ASCII letters: 'A' (0x41) or 0x20
            // gives 0x61, 'a'. Length octets, digits and dashes must match exactly.
            if (!inName ||
                (qb !in 0x41..0x5A && qb !in 0x61..0x7A) ||
                (rb !in 0x41..0x5A && rb !in 0x61..0x7A) ||
                (qb.toInt() or 0x20) != (rb.toInt() or 0x20)) return false
        }
        return true
    }

    /** The response code of an answer, or -1 if the header is too short. */
    fun rcode(response: ByteArray): Int =
        if (response.size < 4) -1 else response[3].toInt() and 0xF

    /** Whether the answer has its TC bit set. */
    fun truncated(response: ByteArray): Boolean =
        response.size >= 3 && (response[2].toInt() and 0x02) != 0

    /**
     * Keep only the header and question, with TC set and the section counts
     * cleared.
     */
    fun truncate(response: ByteArray, q: DnsQuestion): ByteArray {
        // Bytes up to questionEnd are kept from the response, so it must carry the same question
        // there, as matches() and response() ensure. QDCOUNT stays 1.
        val out = response.copyOf(q.questionEnd)
        out[2] = (out[2].toInt() or 0x02).toByte() // TC
        for (k in 6..11) out[k] = 0                // an/ns/ar counts
        return out
    }
}
