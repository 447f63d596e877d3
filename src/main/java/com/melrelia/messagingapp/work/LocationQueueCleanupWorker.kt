/*
 * Deletes one owner's pending queued locations in the background. The owner id travels as input
 * data, and schedule enqueues one unique purge per owner key with KEEP, so a purge already queued
 * or running for that owner is not duplicated.
 */
package com.melrelia.messagingapp.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.melrelia.messagingapp.utils.LocationAccess
import java.util.concurrent.CancellationException

class LocationQueueCleanupWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // With no owner in the input, the work fails for good, because retrying could not supply
        // it.
        val ownerId = inputData.getString(OWNER)
            ?: return Result.failure()
        return try {
            LocationAccess.get(applicationContext).purgePending(ownerId)
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other purge error asks WorkManager to run the work again later under its
            // backoff.
            Result.retry()
        }
    }

    companion object {
        const val OWNER = "revoked_location_owner"

        fun schedule(context: Context, owner: String) {
            val request = OneTimeWorkRequestBuilder<LocationQueueCleanupWorker>()
                .setInputData(workDataOf(OWNER to owner))
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "location_purge_${LocationAccess.ownerKey(owner)}",
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
