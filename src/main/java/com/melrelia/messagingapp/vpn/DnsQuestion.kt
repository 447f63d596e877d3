package com.melrelia.messagingapp.vpn

/** The single question of a query we are willing to serve. */
data class DnsQuestion(
    val id: Int,
    val name: String,          // lowercased, presentation form, no trailing dot
    val type: Int,
    val qclass: Int,
    val questionEnd: Int,      // offset just past QTYPE/QCLASS
    val recursionDesired: Boolean,
)
