package com.melrelia.messagingapp.session

/** The result of one AuthSessions.refresh call. */
sealed interface RefreshOutcome {
    /** The access token to use now; toString keeps it out of logs. */
    data class Refreshed(val access: String) : RefreshOutcome {
        override fun toString() = "Refreshed"
    }

    /** Renewal is deferred (network, server or backoff); the stored session stays. */
    data object Degraded : RefreshOutcome

    /** The server reported the account banned or suspended. */
    data object Restricted : RefreshOutcome

    /** No renewable session of this login to refresh. */
    data object NotApplicable : RefreshOutcome

    /** The login ended and needs a new sign-in; [code] is the server's reason, when it gave one. */
    data class ReauthRequired(val code: String?) : RefreshOutcome
}
