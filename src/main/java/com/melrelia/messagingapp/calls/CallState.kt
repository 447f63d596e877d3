/*
 * Immutable snapshot of one call, with a fresh random UUID as the default id.
 */
package com.melrelia.messagingapp.calls

import java.util.UUID

data class CallState(
    val id: String = UUID.randomUUID().toString(),
    val ownerId: String, val peerId: String, val peerName: String, val video: Boolean, val incoming: Boolean,
    val phase: CallPhase = CallPhase.RINGING, val muted: Boolean = false, val frontCamera: Boolean = true,
    val error: String? = null,
    val mediaAccepted: Boolean = false,
    val groupId: String? = null,
    val joining: Boolean = false,
    val participants: List<String> = emptyList(),
    val remoteRinging: Boolean = false,
    val connectedAtElapsedMs: Long? = null,
    val endedAtElapsedMs: Long? = null,
    val speakerEnabled: Boolean = false,
    val cameraEnabled: Boolean = true,
    val reconnecting: Boolean = false
) {
    /**
     * True only for an incoming call that is still ringing and not yet accepted, whose id matches
     * the session and whose owner equals both given owners. A null argument never matches, because
     * these fields are non-null.
     */
    fun matchesIncoming(sessionId: String?, owner: String?, signedInOwner: String?): Boolean =
        incoming && !mediaAccepted && phase == CallPhase.RINGING &&
            id == sessionId &&
            ownerId == owner && ownerId == signedInOwner
}
