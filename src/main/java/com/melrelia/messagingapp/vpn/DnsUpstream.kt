package com.melrelia.messagingapp.vpn

/**
 * Sends a DNS query to the real resolver over UDP or TCP.
 */
public interface DnsUpstream {
    /**
     * A null result means there is no reply to pass back.
     */
    public fun udp(query: ByteArray): ByteArray?

    public fun tcp(query: ByteArray): ByteArray?

    public fun available(): Boolean
}
