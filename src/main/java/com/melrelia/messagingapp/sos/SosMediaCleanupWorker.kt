/*
 * Runs a once-a-day WorkManager job that passes each subdirectory of the sos_audio cache folder to
 * SosAudioCache.purge and then reports success. schedule registers the job under one unique name
 * with KEEP, so repeat calls leave an existing schedule in place.
 */
package com.melrelia.messagingapp.sos

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.TimeUnit

class SosMediaCleanupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val root = File(applicationContext.cacheDir, "sos_audio")
        // listFiles gives null when the folder is absent, and the ?. chain then skips purging.
        root.listFiles()
            ?.filter { it.isDirectory }
            ?.forEach { SosAudioCache.purge(it) }
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(SosMediaCleanupWorker::class.java, 1, TimeUnit.DAYS).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "sos_media_cleanup",
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
