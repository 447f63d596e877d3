package com.melrelia.messagingapp.calls

/**
 * Holds the ICE server entries used to set up call connections.
 */
data class IceConfig(val iceServers: List<IceServerDto>)
