/*
 * Guards a single cached SDP offer behind call acceptance and a one-time authorization. begin
 * records the call: an outgoing call whose media is already accepted starts accepted, while an
 * incoming one needs acceptIncoming. claim then issues at most one authorization while the call is
 * ringing and matches the recorded call and the signed-in owner. cacheOffer keeps the first
 * non-blank offer for the recorded incoming session, and consumeOffer hands it out once to the
 * holder of the current authorization.
 */
package com.melrelia.messagingapp.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Owns accepted-call authorization and the one consumable SDP it protects. */
class CallMediaConsent {
    private var call: CallState? = null
    private var accepted = false
    private var offerConsumed = false
    private var authorization: CallMediaAuthorization? = null
    private val _offer = MutableStateFlow<CachedCallOffer?>(null)
    val offer: StateFlow<CachedCallOffer?> = _offer.asStateFlow()

    fun begin(call: CallState) {
        // Clearing first revokes any authorization left from the previous call.
        clear()
        this.call = call
        accepted = !call.incoming && call.mediaAccepted
    }

    fun acceptIncoming(current: CallState, sessionId: String, signedInOwner: String?): Boolean {
        if (this.call?.id != current.id ||
            this.call?.ownerId != current.ownerId ||
            !current.matchesIncoming(sessionId, current.ownerId, signedInOwner)
        ) return false
        accepted = true
        return true
    }

    fun claim(current: CallState, sessionId: String, signedInOwner: String?): CallMediaAuthorization? {
        // Once a permit exists, further claims return null until clear or begin runs.
        if (!accepted || authorization != null || current.phase != CallPhase.RINGING || !current.mediaAccepted) return null
        if (current.id != sessionId || call?.id != sessionId || call?.peerId != current.peerId ||
            call?.video != current.video || call?.ownerId != current.ownerId ||
            current.ownerId != signedInOwner
        ) return null
        authorization = CallMediaAuthorization(sessionId, current.peerId, current.video)
        return authorization
    }

    fun cacheOffer(sessionId: String, sdp: String) {
        val expected = call ?: return
        if (expected.id == sessionId &&
            expected.incoming &&
            !offerConsumed &&
            _offer.value == null &&
            sdp.isNotBlank()
        ) _offer.value = CachedCallOffer(sessionId, sdp)
    }

    fun consumeOffer(permit: CallMediaAuthorization): String? {
        // The identity check refuses any permit from an earlier call, even if it was never
        // revoked.
        if (!accepted || authorization !== permit || !permit.isValid) return null
        val cached = _offer.value?.takeIf { it.sessionId == permit.sessionId } ?: return null
        // This flag stops cacheOffer from storing a later offer for the same call.
        offerConsumed = true
        _offer.value = null
        return cached.sdp
    }

    fun clear() {
        authorization?.revoke()
        authorization = null
        call = null
        accepted = false
        offerConsumed = false
        _offer.value = null
    }
}
