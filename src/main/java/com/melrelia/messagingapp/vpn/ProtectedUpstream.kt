/*
 * Sends DNS queries, over UDP or TCP, to the DNS servers of a non-VPN network that has internet
 * capability, skipping the app's own VPN DNS addresses. target() chooses such a network with its
 * server list and caches the choice for two seconds, and udp() and tcp() both start from it and
 * try up to three servers in turn. Each socket passes through the supplied protect callback and is
 * bound to the chosen network before any traffic. A false protect result ends the query with null,
 * while exceptions move on to the next server.
 */
package com.melrelia.messagingapp.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

/**
 * Upstream for non-matching queries. Sockets are protected from capture and
 * bound to an underlying (non-VPN) network that has internet access, using
 * that network's DNS servers.
 */
class ProtectedUpstream(
    private val cm: ConnectivityManager,
    private val protectUdp: (DatagramSocket) -> Boolean,
    private val protectTcp: (Socket) -> Boolean,
    /** Addresses of our own live VPN DNS servers, never valid upstreams. */
    private val ownDnsServers: Set<InetAddress>,
) : DnsUpstream {

    data class Target(val network: Network, val servers: List<InetAddress>, val at: Long)

    @Volatile
    private var cached: Target? = null
    fun target(): Target? {
        // A cached choice younger than 2000 ms is reused, but a null result is never reused, so a
        // scan that finds nothing repeats on every call.
        cached?.let { if (System.currentTimeMillis() - it.at < 2_000) return it }
        val underlying = cm.allNetworks.mapNotNull { n ->
            val caps = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            val servers = (cm.getLinkProperties(n)?.dnsServers ?: emptyList())
                .filterNot { ownDnsServers.contains(it) }
            if (servers.isEmpty()) return@mapNotNull null
            Triple(n, servers, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }
        // Validated networks win: if the first candidate is unvalidated and the second validated,
        // the second is picked, and with none validated the first candidate is used.
        val pick = underlying.firstOrNull { it.third } ?: underlying.firstOrNull()
        val t = pick?.let { Target(it.first, it.second, System.currentTimeMillis()) }
        cached = t
        return t
    }

    fun invalidate() { cached = null }
    override fun available(): Boolean = target() != null

    /**
     * The target's servers with IPv4 addresses first, limited to three.
     */
    private fun servers(t: Target): List<InetAddress> =
        t.servers.sortedBy { if (it.address.size == 4) 0 else 1 }.take(3)

    override fun udp(query: ByteArray): ByteArray? {
        val t = target() ?: return null
        for (server in servers(t)) {
            try {
                DatagramSocket().use { s ->
                    if (!protectUdp(s)) return null
                    // Route through the chosen underlying network, not the tunnel.
                    t.network.bindSocket(s)
                    s.soTimeout = 2500
                    s.send(DatagramPacket(query, query.size, server, 53))
                    val buf = ByteArray(65535)
                    val deadline = System.currentTimeMillis() + 2500
                    while (System.currentTimeMillis() < deadline) {
                        val p = DatagramPacket(buf, buf.size)
                        s.receive(p)
                        // Only a datagram from the queried server's port 53 whose first two bytes,
                        // the DNS message ID, match the query is returned. Other datagrams are
                        // dropped until the deadline, and a receive timeout throws, which moves on
                        // to the next server.
                        if (p.address == server && p.port == 53 && p.length >= 2 &&
                            buf[0] == query[0] && buf[1] == query[1]
                        ) return buf.copyOf(p.length)
                    }
                }
            } catch (_: Exception) {
                // Try the next server.
            }
        }
        return null
    }

    override fun tcp(query: ByteArray): ByteArray? {
        val t = target() ?: return null
        for (server in servers(t)) {
            try {
                Socket(Proxy.NO_PROXY).use { s ->
                    if (!protectTcp(s)) return null
                    t.network.bindSocket(s)
                    s.soTimeout = 4000
                    s.connect(InetSocketAddress(server, 53), 3000)
                    val out = s.getOutputStream()
                    // DNS over TCP prefixes each message with its length as two big-endian bytes,
                    // so a 300-byte query is sent after 0x01 0x2C.
                    out.write(byteArrayOf(((query.size ushr 8) and 0xff).toByte(), (query.size and 0xff).toByte()))
                    out.write(query); out.flush()
                    val inp = DataInputStream(s.getInputStream())
                    // The reply carries the same prefix, and readFully throws if the stream ends
                    // early, which moves on to the next server.
                    val len = inp.readUnsignedShort()
                    val reply = ByteArray(len)
                    inp.readFully(reply)
                    return reply
                }
            } catch (_: Exception) {
                // Try the next server.
            }
        }
        return null
    }
}
