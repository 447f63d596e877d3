package com.melrelia.messagingapp.utils

/// The server session this device believed it held, captured by the thread
/// that received a response.
data class SignedInAccount(val userId: String, val token: String) {
    companion object {
        /// Null unless BOTH are present and not blank.
        fun of(token: String?, userId: String?): SignedInAccount? {
            // A blank value counts as absent, just like null.
            if (token.isNullOrBlank() || userId.isNullOrBlank()) return null
            return SignedInAccount(userId = userId, token = token)
        }

        /// Strips an optional `Bearer ` prefix so prefixed and bare forms of
        /// the same credential compare equal.
        private fun bearer(value: String): String {
            val trimmed = value.trim()
            return if (trimmed.startsWith("Bearer ", ignoreCase = true)) {
                // The prefix match ignores case, so " bearer abc " becomes "abc".
                trimmed.substring("Bearer ".length).trim()
            } else trimmed
        }

        /// True when there is a current account, it is the one `requestedFor`
        /// names (if any), and, when a rejected credential is given, it holds
        /// that same credential.
        fun signOutApplies(
            current: SignedInAccount?,
            requestedFor: String? = null,
            rejectedAuthorization: String? = null,
        ): Boolean {
            if (current == null) return false
            // Account ids here must match exactly, including letter case.
            if (requestedFor != null && requestedFor != current.userId) return false
            // With no rejected credential, the account check alone decides.
            return rejectedAuthorization == null ||
                bearer(rejectedAuthorization) == bearer(current.token)
        }
    }
}
