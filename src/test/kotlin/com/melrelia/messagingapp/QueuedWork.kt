package com.melrelia.messagingapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CompletableFuture

/**
 * Runs a queued worker as WorkManager's processor does once its constraints hold: the worker the
 * configured factory makes from the stored work spec, with that spec's input; off the main thread,
 * as WorkManager runs it, while the main looper keeps running.
 */
fun runQueuedWork(info: WorkInfo): ListenableWorker.Result {
    val app = ApplicationProvider.getApplicationContext<Context>()
    val manager = WorkManagerImpl.getInstance(app)
    val spec = runBlocking(Dispatchers.IO) { checkNotNull(manager.workDatabase.workSpecDao().getWorkSpec(info.id.toString())) }
    val params = WorkerParameters(
        info.id, spec.input, info.tags, WorkerParameters.RuntimeExtras(), info.runAttemptCount, 0,
        manager.configuration.executor, Dispatchers.Default, manager.workTaskExecutor,
        manager.configuration.workerFactory,
        { _, _, _ -> throw UnsupportedOperationException() },
        { _, _, _ -> throw UnsupportedOperationException() },
    )
    val worker = manager.configuration.workerFactory.createWorkerWithDefaultFallback(app, spec.workerClassName, params)
    val run = CompletableFuture.supplyAsync { runBlocking { (worker as CoroutineWorker).doWork() } }
    val end = System.currentTimeMillis() + 30_000
    while (!run.isDone) {
        check(System.currentTimeMillis() < end) { "${spec.workerClassName} did not finish" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    return run.get()
}

/** The last work queued under [uniqueName], run as above. */
fun runQueued(uniqueName: String): ListenableWorker.Result = runQueuedWork(
    WorkManagerImpl.getInstance(ApplicationProvider.getApplicationContext<Context>()).getWorkInfosForUniqueWork(uniqueName).get().last()
)
