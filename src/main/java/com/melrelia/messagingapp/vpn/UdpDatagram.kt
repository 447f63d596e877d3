/*
 * Parses UDP headers from an IP packet's payload and builds reply datagrams that swap the
 * request's ports and addresses before wrapping them in a new IP packet.
 */
package com.melrelia.messagingapp.vpn

/** UDP header parsing + datagram reply synthesis. */
class UdpDatagram(
    val sourcePort: Int,
    val destinationPort: Int,
    val data: ByteArray,
) {
    companion object {
        fun parse(p: IpPacket): UdpDatagram? {
            val d = p.payload
            if (p.protocol != 17 || d.size < 8) return null
            // The length field counts header plus data, so values under 8 or past the payload are
            // rejected and trailing bytes are ignored.
            val len = IpPacket.u16(d, 4)
            if (len < 8 || len > d.size) return null
            return UdpDatagram(IpPacket.u16(d, 0), IpPacket.u16(d, 2), d.copyOfRange(8, len))
        }

        fun reply(request: IpPacket, udp: UdpDatagram, data: ByteArray): ByteArray {
            val len = 8 + data.size
            val h = ByteArray(len)
            IpPacket.put16(h, 0, udp.destinationPort)
            IpPacket.put16(h, 2, udp.sourcePort)
            IpPacket.put16(h, 4, len)
            System.arraycopy(data, 0, h, 8, data.size)
            // The pseudo-header uses the swapped addresses so the checksum matches the reply's
            // direction.
            val pseudo = IpPacket.pseudoSum(request.destination, request.source, 17, len)
            // A computed zero is sent as 0xFFFF, because zero in UDP means no checksum.
            IpPacket.put16(h, 6, IpPacket.checksum(h, 0, len, pseudo).let { if (it == 0) 0xFFFF else it })
            return IpPacket.build(request.version, 17, request.destination, request.source, h)
        }
    }
}
