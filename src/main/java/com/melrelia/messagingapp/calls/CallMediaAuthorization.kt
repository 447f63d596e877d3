package com.melrelia.messagingapp.calls

/**
 * Grant issued by [CallMediaConsent.claim]; it allows consuming the cached
 * offer for its session until it is revoked.
 */
class CallMediaAuthorization(
    internal val sessionId: String,
    internal val peerId: String,
    internal val videoAllowed: Boolean,
) {
    /**
     * Volatile so a revoke on one thread is seen by a consumeOffer check on another.
     */
    @Volatile
    internal var isValid: Boolean = true
        private set

    internal fun revoke() {
        isValid = false
    }
}
