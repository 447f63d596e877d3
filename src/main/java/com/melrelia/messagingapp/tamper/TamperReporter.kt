/*
 * Uploads an owner's pending tamper events one at a time, acknowledging each in the DAO only after
 * a 200 response.
 */
package com.melrelia.messagingapp.tamper

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.api.TamperReportRequest

class TamperReporter(
    private val dao: TamperEventDao,
    private val api: AuthApiService
) {
    /** Uploads pending events until none remain; stops as soon as [current] turns false or a report fails. */
    suspend fun upload(owner: String, token: String, current: () -> Boolean): Boolean {
        val bearer = if (token.startsWith("Bearer ", true)) token else "Bearer $token"
        // Pending rows are fetched again on each pass, so events added mid-upload are sent too;
        // only an empty fetch returns true.
        while (current()) {
            val pending = dao.pending(owner)
            if (pending.isEmpty()) return true
            for (event in pending) {
                if (!current()) return false
                val response = api.reportTamper(
                    bearer,
                    owner,
                    TamperReportRequest(event.id, event.issue, event.active, event.detectedAt)
                )
                // Any other status, or current turning false during the request, leaves the event
                // pending for the next upload.
                if (response.code() != 200 || !current()) return false
                dao.acknowledge(event.id)
            }
        }
        return false
    }
}
