package com.melrelia.messagingapp.support

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Open-destination contract for notification taps: a tapped support
 * notification is turned into a pending [Request] that the host reads
 * from [pending], handles, and then clears with [consume].
 */
object SupportNavigation {

    /** A pending notification-tap intent. */
    data class Request(
        /** Ticket to open. Null → the tab's current top-level page. */
        val ticketId: String?,
        /** Stamped owner of the push (account id). */
        val owner: String?,
    )

    /**
     * A state flow, so a request emitted before the host collects is
     * still seen by late collectors. `consume()` after handling.
     */
    private val _pending = MutableStateFlow<Request?>(null)
    val pending: StateFlow<Request?> = _pending

    /** Read an extras-flagged intent and emit a request. No-op otherwise. */
    fun fromIntent(intent: Intent?) {
        // A null intent, or one whose destination extra is missing or differs, emits nothing.
        // After this check the intent is known to be non-null.
        if (intent?.getStringExtra(SupportNotifications.EXTRA_DESTINATION) !=
            SupportNotifications.DESTINATION
        ) {
            return
        }
        // Overwrites any request not yet consumed, so only the latest tap is kept.
        _pending.value = Request(
            ticketId = intent.getStringExtra(SupportNotifications.EXTRA_TICKET),
            owner = intent.getStringExtra(SupportNotifications.EXTRA_OWNER),
        )
    }

    /**
     * Gate helper: a request is actionable only while its owner is the
     * active account.
     *
     * @return the ticket to open, or null for "open the page, no deep
     *   link" (ticketId null, signed out, or owner not the active account).
     */
    fun ticketFor(request: Request, signedIn: String?): String? =
        if (request.ticketId != null &&
            signedIn != null &&
            request.owner.equals(signedIn, ignoreCase = true)
        ) {
            // The owner match ignores case, e.g. "Ab12" matches "ab12". A request without an owner
            // never gets here, so it opens the page without a ticket.
            request.ticketId
        } else {
            null
        }

    /** Clear after the host has handled the request. */
    fun consume(): Request? {
        // Returns the request that was cleared, so the caller can act on exactly what it removed.
        val current = _pending.value
        _pending.value = null
        return current
    }
}
