/*
 * Registers one periodic usage-telemetry upload under a fixed unique name. It runs every 15
 * minutes while a network connection is up, and when the worker asks to retry, the backoff is
 * exponential and starts at 30 seconds.
 */
package com.melrelia.messagingapp.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object TelemetryScheduler {
    private const val WORK_NAME = "usage_telemetry_upload"

    fun schedule(context: Context) {
        // Fifteen minutes is the shortest period WorkManager accepts for periodic work.
        val request = PeriodicWorkRequestBuilder<TelemetryUploadWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves an existing schedule and its timing untouched on every app start.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
