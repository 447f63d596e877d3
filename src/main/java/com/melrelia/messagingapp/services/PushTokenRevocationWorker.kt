/*
 * WorkManager job that asks PushTokenRegistrar to reconcile pending push-token work, and retries
 * until reconcile reports done or the attempts run out.
 */
package com.melrelia.messagingapp.services

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PushTokenRevocationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val done = PushTokenRegistrar.get(applicationContext).reconcile()
        return when {
            done -> {
                Log.i("FCM_TOKEN", "Pending push-token work finished")
                Result.success()
            }
            // runAttemptCount starts at 0, so with MAX_ATTEMPTS 10 the job runs at most 11 times
            // before failing.
            runAttemptCount < MAX_ATTEMPTS -> Result.retry()
            else -> Result.failure()
        }
    }

    private companion object { const val MAX_ATTEMPTS = 10 }
}
