package com.melrelia.messagingapp.utils

/**
 * The answer of one sharing-authority check. Revoked carries why access was refused and whether
 * tracking stops; only a refusal for lack of sharing authority purges the offline queue.
 */
sealed interface AuthorisationResult {
    data object Authorised : AuthorisationResult

    data class TransientFailure(val cause: Throwable) : AuthorisationResult

    class Revoked(
        val reason: String,
        val stopTracking: Boolean = true,
        category: Denial = Denial.NoSharingAuthority,
    ) : AuthorisationResult {
        val denial: Denial = category

        val purgeQueue: Boolean
            get() = denial == Denial.NoSharingAuthority

        override fun toString(): String = "Revoked(denial=$denial, stopTracking=$stopTracking)"
    }

    enum class Denial { NoSharingAuthority, LocalSessionInvalid, AuthenticationInvalid, AccountRestricted, Ambiguous }
}
