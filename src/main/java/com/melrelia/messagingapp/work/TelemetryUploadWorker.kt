/*
 * Uploads the enforcement owner's unsynced app-usage rows in batches of 200, and marks a batch
 * uploaded only after the server accepts it. The owner comes from SessionManager and must match
 * the signed-in session, whose token authorizes every call; the rows come from that owner's own
 * database. A rejected batch stops the run: client errors other than 408 and 429 fail it, any
 * other rejection retries, and batches already sent stay marked.
 */
package com.melrelia.messagingapp.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.melrelia.messagingapp.api.AppUsageTelemetryDto
import com.melrelia.messagingapp.local.ChatDatabase
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException

/**
 * Sends the enforcement owner's unsynced app-usage rows and marks each accepted batch as synced.
 */
class TelemetryUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // With no enforcement owner there is nothing to send, so the run ends as a success rather
        // than retrying.
        val owner = SessionManager.enforcementOwner(applicationContext) ?: return Result.success()
        val session = SessionManager.getSession(applicationContext)
        // Only the signed-in owner's own rows are sent with that owner's token.
        if (session?.userId != owner) return Result.success()
        return try {
            val dao = ChatDatabase.getDatabase(applicationContext, owner).appUsageDao()
            val logs = dao.getUnsyncedLogs()
            if (logs.isEmpty()) return Result.success()
            val api = UsageTelemetryApi.create()
            // Any existing prefix is stripped before one is added, so a stored "Bearer abc" and a
            // stored "abc" both become "Bearer abc".
            val auth = "Bearer ${session.token.removePrefix("Bearer ")}"
            for (batch in logs.chunked(BATCH_SIZE)) {
                // This is checked before each batch. If the session now differs from the one read
                // at the start, the remaining rows stay unsynced for a later run.
                if (SessionManager.getSession(applicationContext) != session) return Result.success()
                val response = api.upload(
                    auth,
                    owner,
                    batch.map {
                        AppUsageTelemetryDto(it.id, it.packageName, it.usageMinutes, it.recordedAt, it.usageDate)
                    },
                )
                if (!response.isSuccessful) {
                    Log.w(TAG, "Usage upload rejected (${response.code()})")
                    // For example, a 403 fails for good, while a 408, 429 or 500 retries with
                    // backoff.
                    return if (response.code() in 400..499 && response.code() != 408 && response.code() != 429) {
                        Result.failure()
                    } else {
                        Result.retry()
                    }
                }
                dao.markUploadedLogs(batch.map { it.id })
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "Usage upload failed", error)
            Result.retry()
        }
    }

    private companion object {
        const val TAG = "TelemetryUpload"
        const val BATCH_SIZE = 200
    }
}
