package com.melrelia.messagingapp.utils

import android.content.Context
import com.melrelia.messagingapp.local.LocationQueueDatabase
import com.melrelia.messagingapp.work.LocationQueueCleanupWorker

/**
 * Remembers owners whose queued and last verified locations must be purged, so a purge cut short by process death
 * is finished by the cleanup worker or the next prepare.
 */
class LocationRevocationStore(context: Context) {
    private val app = context.applicationContext

    private fun prefs() = app.getSharedPreferences("location_revocations", Context.MODE_PRIVATE)

    fun pending(owner: String): Boolean = prefs().getBoolean(LocationAccess.ownerKey(owner), false)

    fun markPending(owner: String) {
        check(prefs().edit().putBoolean(LocationAccess.ownerKey(owner), true).commit()) {
            "Could not persist location purge"
        }
        LocationQueueCleanupWorker.schedule(app, owner)
    }

    suspend fun purge(owner: String) {
        LocationQueueDatabase.get(app, owner).locationQueueDao().clear()
        LastVerifiedLocation.clear(app, owner)
    }

    fun cleared(owner: String) {
        prefs().edit().remove(LocationAccess.ownerKey(owner)).commit()
    }
}
