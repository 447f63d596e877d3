/*
 * Holds one ICE server's URLs, with an optional username and credential that default to null.
 */
package com.melrelia.messagingapp.calls

data class IceServerDto(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
