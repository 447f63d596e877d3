/*
 * Turns a raw tunnel packet into version, protocol, addresses and transport bytes, and builds
 * packets back from those parts. parse dispatches on the version nibble, and parse4 and parse6
 * copy out the fields, so the result does not share the caller's buffer. Writing a packet is a
 * two-step job. The caller checksums its transport segment with pseudoSum as the starting value,
 * then build wraps it, computing the IPv4 header checksum itself.
 */
package com.melrelia.messagingapp.vpn

import java.net.InetAddress

/**
 * Just enough IPv4/IPv6 handling to pull transport segments out of the
 * packets the VPN delivers and put replies back on the wire. Deliberately not
 * a general IP stack.
 */
class IpPacket private constructor(
    val version: Int,
    val protocol: Int,
    val source: ByteArray,
    val destination: ByteArray,
    /** The protocol's own header plus data, exactly as it sat on the wire. */
    val payload: ByteArray,
) {
    /**
     * getByAddress does no lookup on raw bytes; each access makes a new object.
     */
    val sourceAddress: InetAddress get() = InetAddress.getByAddress(source)
    val destinationAddress: InetAddress get() = InetAddress.getByAddress(destination)

    companion object {
        fun parse(buf: ByteArray, len: Int): IpPacket? {
            if (len < 1) return null
            // The first byte's high nibble is the version, for example 0x45 gives 4.
            return when (buf[0].toInt() ushr 4) {
                4 -> parse4(buf, len)
                6 -> parse6(buf, len)
                else -> null
            }
        }

        private fun parse4(b: ByteArray, len: Int): IpPacket? {
            if (len < 20) return null
            val ihl = (b[0].toInt() and 0x0F) * 4
            val total = u16(b, 2)
            // The total length bounds the payload; trailing bytes past it are ignored.
            if (ihl < 20 || total < ihl || total > len) return null
            // The mask covers the more-fragments flag and the offset, so 0x4000 (don't fragment)
            // passes and 0x2000 is refused.
            if (u16(b, 6) and 0x3FFF != 0) return null // refuse fragments
            return IpPacket(4, b[9].toInt() and 0xFF, b.copyOfRange(12, 16), b.copyOfRange(16, 20), b.copyOfRange(ihl, total))
        }

        private fun parse6(b: ByteArray, len: Int): IpPacket? {
            if (len < 40) return null
            // The IPv6 payload length excludes the 40-byte fixed header.
            val total = 40 + u16(b, 4)
            if (total > len) return null
            // Extension headers are not walked.
            return IpPacket(6, b[6].toInt() and 0xFF, b.copyOfRange(8, 24), b.copyOfRange(24, 40), b.copyOfRange(40, total))
        }

        fun u16(b: ByteArray, o: Int): Int = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)

        // Returns Long so values of 2^31 and above stay positive.
        fun u32(b: ByteArray, o: Int): Long =
            (((b[o].toLong() and 0xFF) shl 24) or ((b[o + 1].toLong() and 0xFF) shl 16) or ((b[o + 2].toLong() and 0xFF) shl 8) or (b[o + 3].toLong() and 0xFF))

        fun put16(b: ByteArray, o: Int, v: Int) {
            b[o] = ((v ushr 8) and 0xFF).toByte()
            b[o + 1] = (v and 0xFF).toByte()
        }

        fun put32(b: ByteArray, o: Int, v: Long) {
            b[o] = ((v ushr 24) and 0xFF).toByte()
            b[o + 1] = ((v ushr 16) and 0xFF).toByte()
            b[o + 2] = ((v ushr 8) and 0xFF).toByte()
            b[o + 3] = (v and 0xFF).toByte()
        }

        /** Assembles an IP packet around an already-built transport segment. */
        fun build(version: Int, protocol: Int, src: ByteArray, dst: ByteArray, l4: ByteArray): ByteArray {
            if (version == 4) {
                val out = ByteArray(20 + l4.size)
                // 0x45 is version 4 with a 5-word header; the header checksum is summed while its
                // field is still zero.
                out[0] = 0x45
                put16(out, 2, out.size)
                put16(out, 6, 0x4000) // don't fragment
                out[8] = 64 // ttl
                out[9] = protocol.toByte()
                System.arraycopy(src, 0, out, 12, 4)
                System.arraycopy(dst, 0, out, 16, 4)
                put16(out, 10, checksum(out, 0, 20, 0))
                System.arraycopy(l4, 0, out, 20, l4.size)
                return out
            }
            // IPv6 has no header checksum; hop limit is 64.
            val out = ByteArray(40 + l4.size)
            out[0] = 0x60.toByte()
            put16(out, 4, l4.size)
            out[6] = protocol.toByte()
            out[7] = 64
            System.arraycopy(src, 0, out, 8, 16)
            System.arraycopy(dst, 0, out, 24, 16)
            System.arraycopy(l4, 0, out, 40, l4.size)
            return out
        }

        // One's-complement sum: an odd final byte is padded with a zero low byte, and carries fold
        // back, so 0x12345 becomes 0x2346, then 0xDCB9 after inverting.
        fun checksum(b: ByteArray, off: Int, len: Int, initial: Long): Int {
            var sum = initial
            var i = off
            while (i + 1 < off + len) {
                sum += u16(b, i).toLong()
                i += 2
            }
            if (i < off + len) sum += ((b[i].toInt() and 0xFF) shl 8).toLong()
            while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
            return (sum.inv() and 0xFFFF).toInt()
        }

        /** Pseudo-header sum for UDP/TCP checksums. */
        fun pseudoSum(src: ByteArray, dst: ByteArray, protocol: Int, length: Int): Long {
            var sum = 0L
            var i = 0
            // Handles 4- or 16-byte addresses; dst is read at the same offsets as src.
            while (i < src.size) {
                sum += u16(src, i).toLong()
                sum += u16(dst, i).toLong()
                i += 2
            }
            sum += protocol
            // The length is added as high and low 16-bit halves.
            sum += (length.toLong() and 0xFFFFFFFFL) ushr 16
            sum += length and 0xFFFF
            return sum
        }

        const val TCP = 6
        const val UDP = 17
    }
}
