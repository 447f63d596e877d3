/*
 * Terminates TCP by hand for DNS inside the tunnel. handle parses each inbound segment, keys it by
 * its address and port pair, and keeps the sequence numbers for that connection in a Conn, so that
 * every reply carries matching seq and ack values. Payload bytes collect in the Conn buffer until
 * the two-byte length prefix is satisfied. answer then passes the query body to resolve, and when
 * the callback fires it writes the framed reply in chunks followed by FIN. Every outgoing segment
 * is built by segment, which swaps the addresses of the packet that opened the connection.
 */
package com.melrelia.messagingapp.vpn

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * A minimal TCP endpoint for DNS on port 53 inside the tunnel. Segments for
 * any other port are refused with RST. Each connection carries one
 * length-prefixed query; its answer is sent back and the connection is closed
 * with FIN.
 *
 * [handle] runs under this object's monitor, while the answer arrives through
 * the resolve callback, so each connection is also locked on its own.
 * Connections idle for 30 seconds are swept.
 */
class DnsTcpResponder(
    private val write: (ByteArray) -> Unit,
    private val resolve: (query: ByteArray, onAnswer: (ByteArray?) -> Unit) -> Unit,
) {

    /**
     * ourSeq is the next sequence number we send and theirNext the next byte expected from the
     * peer, both kept within 32 bits by MASK; pkt is the opening SYN, whose addresses are reused
     * for every reply.
     */
    private class Conn(
        val key: String,
        var ourSeq: Long,
        var theirNext: Long,
        val pkt: IpPacket,
        val srcPort: Int,
        val dstPort: Int,
    ) {
        /**
         * Holds in-order payload only; once answered is set, any further data resets the
         * connection.
         */
        val buffer = ByteArrayOutputStream()
        var answered = false
        var finSent = false
        /**
         * Refreshed on each segment; sweep drops a connection 30 seconds after this.
         */
        var lastSeen = System.currentTimeMillis()
    }

    /**
     * The resolve callback reads this map and may run outside handle's monitor, so the map must
     * tolerate concurrent access.
     */
    private val conns = ConcurrentHashMap<String, Conn>()
    private val random = SecureRandom()

    @Synchronized
    fun handle(p: IpPacket) {
        val t = p.payload
        if (t.size < 20) return
        val srcPort = IpPacket.u16(t, 0)
        val dstPort = IpPacket.u16(t, 2)
        val seq = IpPacket.u32(t, 4)
        val ackNum = IpPacket.u32(t, 8)
        // The data offset counts 32-bit words, so 0x50 gives 20 bytes and 0x80 gives 32 with
        // options.
        val off = ((t[12].toInt() and 0xF0) ushr 4) * 4
        if (off < 20 || off > t.size) return
        val flags = t[13].toInt() and 0xFF
        val syn = flags and SYN != 0
        val fin = flags and FIN != 0
        val rst = flags and RST != 0
        val ack = flags and ACK != 0
        val data = t.copyOfRange(off, t.size)
        val key = "${p.sourceAddress.hostAddress}:$srcPort>${p.destinationAddress.hostAddress}:$dstPort"

        if (rst) {
            conns.remove(key)
            return
        }
        // SYN and FIN each take one sequence number, so the RST+ACK acknowledges exactly what the
        // peer sent.
        if (dstPort != 53) {
            // Not DNS: refuse the connection with RST.
            reset(p, srcPort, dstPort, seq, ackNum, ack, data.size + (if (syn) 1 else 0) + (if (fin) 1 else 0))
            return
        }
        // Sweeping before the capacity check lets stale connections free their slots.
        sweep()

        // A repeated SYN for the same key replaces the Conn with a fresh random sequence number.
        if (syn && !ack) {
            // An existing key bypasses the 128 limit, so a retransmitted SYN is not refused.
            if (!conns.containsKey(key) && conns.size >= MAX_CONNECTIONS) {
                reset(p, srcPort, dstPort, seq, ackNum, ack, 1)
                return
            }
            val c = Conn(
                key = key,
                ourSeq = random.nextInt().toLong() and MASK,
                theirNext = (seq + 1) and MASK,
                pkt = p,
                srcPort = srcPort,
                dstPort = dstPort,
            )
            conns[key] = c
            send(c, SYN or ACK, ByteArray(0))
            // Our SYN uses one sequence number, so ourSeq advances after the SYN-ACK is sent.
            c.ourSeq = (c.ourSeq + 1) and MASK
            return
        }

        val c = conns[key]
        if (c == null) {
            // A segment for an unknown connection: reset it.
            reset(p, srcPort, dstPort, seq, ackNum, ack, data.size + if (fin) 1 else 0)
            return
        }
        var ready = false
        // The resolve callback in answer changes the same Conn under this lock.
        synchronized(c) {
            c.lastSeen = System.currentTimeMillis()
            if (data.isNotEmpty()) {
                // Only in-order data is taken; a retransmitted or out-of-order segment just gets
                // an ACK carrying the current theirNext.
                if (seq == c.theirNext) {
                    // Example: with 65000 bytes buffered, a 600-byte segment exceeds the remaining
                    // 537 and resets; a second query after the first is complete resets too.
                    if (c.answered || data.size > MAX_FRAME_BYTES - c.buffer.size()) {
                        conns.remove(key, c)
                        reset(p, srcPort, dstPort, seq, ackNum, ack, data.size)
                        return
                    }
                    c.buffer.write(data)
                    c.theirNext = (c.theirNext + data.size) and MASK
                    ready = !c.answered && hasMessage(c)
                    if (ready) c.answered = true
                }
                // Acknowledge whatever arrived, new or re-sent.
                send(c, ACK, ByteArray(0))
            }
            if (fin) {
                // FIN consumes one sequence number.
                c.theirNext = (c.theirNext + 1) and MASK
                // If our FIN is already out, the peer's FIN ends the connection. If a query is
                // still being resolved, we only ACK and the callback sends FIN later. Otherwise no
                // complete query arrived, so we close at once.
                when {
                    c.finSent -> {
                        // The peer closes after our FIN: acknowledge and forget the connection.
                        send(c, ACK, ByteArray(0))
                        conns.remove(key)
                    }
                    c.answered -> send(c, ACK, ByteArray(0))
                    else -> {
                        send(c, FIN or ACK, ByteArray(0))
                        c.finSent = true
                        c.ourSeq = (c.ourSeq + 1) and MASK
                    }
                }
            } else if (ack && c.finSent && data.isEmpty() && ackNum == c.ourSeq) {
                // ourSeq already counts our FIN, so an ACK equal to it confirms the close.
                conns.remove(key)
            }
        }
        if (ready) answer(c)
    }

    private fun hasMessage(c: Conn): Boolean {
        val n = c.buffer.size()
        if (n < 2) return false
        val b = c.buffer.toByteArray()
        // Example: prefix 0x0021 (33) needs 35 buffered bytes; bytes past the frame are ignored.
        return n >= IpPacket.u16(b, 0) + 2
    }

    private fun answer(c: Conn) {
        // resolve gets the body without the two-byte prefix.
        val message = synchronized(c) { c.buffer.toByteArray() }
        val len = IpPacket.u16(message, 0)
        resolve(message.copyOfRange(2, 2 + len)) { reply ->
            synchronized(c) {
                // If the connection was removed or replaced by a new SYN meanwhile, the reply is
                // dropped.
                if (conns[c.key] !== c) return@synchronized
                if (reply != null) {
                    val framed = ByteArray(2 + reply.size)
                    IpPacket.put16(framed, 0, reply.size)
                    System.arraycopy(reply, 0, framed, 2, reply.size)
                    var sent = 0
                    // Example: a 1500-byte reply frames to 1502 bytes, sent as 1200 then 302, with
                    // ourSeq advanced by each.
                    while (sent < framed.size) {
                        val n = minOf(SEGMENT, framed.size - sent)
                        send(c, ACK or PSH, framed.copyOfRange(sent, sent + n))
                        c.ourSeq = (c.ourSeq + n) and MASK
                        sent += n
                    }
                }
                send(c, FIN or ACK, ByteArray(0))
                c.finSent = true
                c.ourSeq = (c.ourSeq + 1) and MASK
            }
        }
    }

    /**
     * Uses the current ourSeq; callers advance it after sending anything that consumes sequence
     * space.
     */
    private fun send(c: Conn, flags: Int, data: ByteArray) {
        write(segment(c.pkt, c.dstPort, c.srcPort, c.ourSeq, c.theirNext, flags, data))
    }

    /**
     * If the offending segment had ACK, the RST takes its ack number as seq; otherwise it
     * acknowledges seq plus consumed with seq 0.
     */
    private fun reset(p: IpPacket, srcPort: Int, dstPort: Int, seq: Long, ackNum: Long, hadAck: Boolean, consumed: Int) {
        if (hadAck) {
            write(segment(p, dstPort, srcPort, ackNum, 0, flags = RST, ByteArray(0)))
        } else {
            write(segment(p, dstPort, srcPort, 0, (seq + consumed) and MASK, RST or ACK, ByteArray(0)))
        }
    }

    private fun sweep() {
        val cutoff = System.currentTimeMillis() - 30_000
        conns.values.removeIf { it.lastSeen < cutoff }
    }

    companion object {
        const val FIN = 0x01
        const val SYN = 0x02
        const val RST = 0x04
        const val PSH = 0x08
        const val ACK = 0x10
        private const val MAX_CONNECTIONS = 128
        /**
         * A two-byte prefix plus the largest length a u16 can state, 65535.
         */
        private const val MAX_FRAME_BYTES = 65537
        private const val SEGMENT = 1200
        /**
         * Keeps sequence arithmetic modulo 2^32.
         */
        private const val MASK = 0xFFFFFFFFL

        /** A complete IP packet carrying one segment, checksummed and ready. */
        fun segment(req: IpPacket, srcPort: Int, dstPort: Int, seq: Long, ack: Long, flags: Int, data: ByteArray): ByteArray {
            val seg = ByteArray(20 + data.size)
            IpPacket.put16(seg, 0, srcPort)
            IpPacket.put16(seg, 2, dstPort)
            IpPacket.put32(seg, 4, seq)
            IpPacket.put32(seg, 8, ack)
            // A fixed 20-byte header with no options, so the data offset is 5 words.
            seg[12] = (5 shl 4).toByte()
            seg[13] = flags.toByte()
            IpPacket.put16(seg, 14, 65535) // window
            System.arraycopy(data, 0, seg, 20, data.size)
            // The checksum field is still zero while summed; the pseudo-header uses swapped
            // addresses to match the reply's direction.
            val sum = IpPacket.checksum(seg, 0, seg.size, IpPacket.pseudoSum(req.destination, req.source, IpPacket.TCP, seg.size))
            IpPacket.put16(seg, 16, sum)
            return IpPacket.build(req.version, IpPacket.TCP, req.destination, req.source, seg)
        }
    }
}
