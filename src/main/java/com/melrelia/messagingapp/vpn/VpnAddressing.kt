package com.melrelia.messagingapp.vpn

import java.net.InetAddress

/**
 * The VPN's internal addressing: the interface and DNS server addresses for IPv4 and
 * IPv6, plus the MTU. By default v4 and v6 use distinct interface and DNS addresses.
 */
internal data class VpnAddressing(
    val address4: String = "10.254.1.2",
    val dns4: String = "10.254.1.1",
    val address6: String = "fdf5:a5e0:fa11::2",
    val dns6: String = "fdf5:a5e0:fa11::1",
    val mtu: Int = 4096,
) {
    /** The interface address equals the DNS address for each family. */
    companion object {
        /**
         * The MTU is the same as the default, so only the addresses differ.
         */
        val SAME_ADDRESS_DESIGN = VpnAddressing(
            address4 = "10.254.1.1",
            dns4 = "10.254.1.1",
            address6 = "fdf5:a5e0:fa11::1",
            dns6 = "fdf5:a5e0:fa11::1",
            mtu = 4096,
        )
    }

    /**
     * Rebuilt on each read. getByName parses these literal addresses without a network lookup,
     * giving one IPv4 and one IPv6 entry.
     */
    val dnsServers: Set<InetAddress>
        get() = setOf(InetAddress.getByName(dns4), InetAddress.getByName(dns6))
}
