/*
 * Pairs a call session id with its SDP offer text.
 */
package com.melrelia.messagingapp.calls

data class CachedCallOffer(val sessionId: String, val sdp: String)
