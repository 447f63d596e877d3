package com.melrelia.messagingapp.utils

/**
 * What we can conclude about an account from a single probe.
 * Inconclusive is the default for anything we don't positively recognise
 * (including all transport- and server-error responses).
 */
sealed interface AccountSignal {
    /**
     * Carries which restriction applied, so banned and suspended stay distinguishable.
     */
    data class Restricted(val restriction: BanManager.Restriction) : AccountSignal
    data object Active : AccountSignal
    /** An answer arrived affirming the credential is no good. Never inferred from the transport. */
    data object AuthenticationRejected : AccountSignal
    data object Inconclusive : AccountSignal
}
