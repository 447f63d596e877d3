package com.melrelia.messagingapp.extratime

import android.content.Context
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.TrustedClock

/**
 * Prunes the grants that have ended on the trusted clock, posts a child notice
 * for each of them and, if any ended, triggers an extra-time sync.
 */
object ExtraTimeExpiry {
    /**
     * Returns only the grants pruned by this call, or an empty list when none ended.
     */
    fun settle(context: Context): List<ActiveGrant> {
        val expired = AppBlockManager.pruneEndedGrants(TrustedClock.now(context))
        if (expired.isNotEmpty()) {
            expired.forEach { grant ->
                ChildExtraTimeNotice.post(context, grant.id, "Your extra time has ended.")
            }
            // Triggered once per settle, not per grant, and only when something expired.
            ExtraTimeSync.trigger(context)
        }
        return expired
    }
}
