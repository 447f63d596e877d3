/*
 * Queues a network-bound LocationSyncWorker run for a user. schedule is a fire-and-forget entry
 * point that runs enqueue on a background scope and logs failures. enqueue checks the user's
 * unique work under a process-wide lock, so at most one run waits at a time, and a request made
 * during a running sync is appended to run after it.
 */
package com.melrelia.messagingapp.work

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object LocationSyncScheduler {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later schedule calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises the check-then-enqueue below, so two concurrent calls that both see no waiting
     * run cannot both append one.
     */
    private val scheduling = Mutex()

    fun schedule(context: Context, userId: String) {
        val appContext = context.applicationContext
        scope.launch {
            try {
                enqueue(appContext, userId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("LocationSync", "Could not schedule location sync", error)
            }
        }
    }

    suspend fun enqueue(context: Context, userId: String) {
        withContext(Dispatchers.IO) {
            // A blank id throws IllegalArgumentException, which schedule catches and logs.
            require(userId.isNotBlank())
            scheduling.withLock {
                val workManager = WorkManager.getInstance(context)
                val workName = "location_sync_$userId"
                // Skip enqueueing when a run is already waiting for this user
                val hasPending = workManager.getWorkInfosForUniqueWork(workName)
                    .get()
                    .any {
                        // A RUNNING run is not counted, so a sync requested while one is in
                        // progress still appends a fresh run behind it.
                        it.state == WorkInfo.State.ENQUEUED ||
                            it.state == WorkInfo.State.BLOCKED
                    }
                if (!hasPending) {
                    // Exponential backoff from 10 seconds spaces retries at about 10, 20 and then
                    // 40 seconds.
                    val request = OneTimeWorkRequestBuilder<LocationSyncWorker>()
                        .setInputData(workDataOf("location_owner_id" to userId))
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .setBackoffCriteria(
                            BackoffPolicy.EXPONENTIAL,
                            10,
                            TimeUnit.SECONDS
                        )
                        .build()
                    // APPEND_OR_REPLACE chains after existing work, but replaces a chain that
                    // already failed or was cancelled. Blocking on result makes enqueue failures
                    // reach the caller.
                    workManager.enqueueUniqueWork(
                        workName,
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        request
                    ).result.get()
                }
            }
        }
    }
}
