/*
 * Drains the local location queue to the server in batches of up to 500 rows, stopping early with
 * false once the session check fails or the server answers with anything other than 200. Rows are
 * deleted only after a successful post, so a failed run leaves them queued; true means the queue
 * was found empty.
 */
package com.melrelia.messagingapp.work

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.LocationSyncSample
import com.melrelia.messagingapp.local.LocationQueueDao

internal class LocationBatchUploader(
    private val dao: LocationQueueDao,
    private val api: AuthApiService
) {
    suspend fun upload(token: String, isCurrentSession: () -> Boolean): Boolean {
        // Accepts a token with or without the prefix, case-insensitively: "abc" becomes "Bearer
        // abc", while "bearer abc" is sent unchanged.
        val authHeader = if (token.startsWith("Bearer ", ignoreCase = true)) token else "Bearer $token"
        while (true) {
            if (!isCurrentSession()) return false
            val batch = dao.pending(500)
            if (batch.isEmpty()) return true
            if (!isCurrentSession()) return false
            val response = api.syncLocations(authHeader, batch.map {
                LocationSyncSample(
                    latitude = it.latitude,
                    longitude = it.longitude,
                    timestamp = it.timestamp,
                    battery = it.battery
                )
            })
            if (response.code() != 200) return false
            // Checked again after the network call, so a session that ended mid-request keeps its
            // rows queued instead of deleting them.
            if (!isCurrentSession()) return false
            dao.deleteUploaded(batch.map { it.id })
        }
    }
}
