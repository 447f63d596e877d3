package com.melrelia.messagingapp.location

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.melrelia.messagingapp.utils.LocationAccess
import com.melrelia.messagingapp.utils.LocationNetworkMonitor
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers

/**
 * The app's process as the system starts it: it carries the package's name, so WorkManager runs
 * work in it, and the process-wide location singletons are this process's own; [prepare] then
 * prepares the phone (e.g. signs it in).
 */
class Phone(private val prepare: () -> Unit = {}) : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.applicationInfo.processName = app.packageName
        ShadowApplication.setProcessName(app.packageName)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        WorkManager.initialize(app, Configuration.Builder().build())
        ReflectionHelpers.setStaticField(LocationAccess::class.java, "coordinator", null)
        ReflectionHelpers.setStaticField(LocationNetworkMonitor::class.java, "online", null)
        ReflectionHelpers.setStaticField(LocationNetworkMonitor::class.java, "started", false)
        LocationNetworkMonitor.start(app)
        prepare()
    }
}

/**
 * Runs the unfinished work of [uniqueName] as WorkManager's processor does once its constraints
 * hold: the worker the configured factory makes from the stored work spec, with that spec's input.
 */
internal fun runQueued(uniqueName: String): androidx.work.ListenableWorker.Result {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val manager = WorkManagerImpl.getInstance(app)
    val info = manager.getWorkInfosForUniqueWork(uniqueName).get().last()
    val spec = kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
        checkNotNull(manager.workDatabase.workSpecDao().getWorkSpec(info.id.toString()))
    }
    val params = androidx.work.WorkerParameters(
        info.id, spec.input, info.tags, androidx.work.WorkerParameters.RuntimeExtras(), info.runAttemptCount, 0,
        manager.configuration.executor, kotlinx.coroutines.Dispatchers.Default, manager.workTaskExecutor,
        manager.configuration.workerFactory,
        { _, _, _ -> throw UnsupportedOperationException() },
        { _, _, _ -> throw UnsupportedOperationException() },
    )
    val worker = manager.configuration.workerFactory.createWorkerWithDefaultFallback(app, spec.workerClassName, params)
    // Off the main thread, as WorkManager runs it, while the main looper keeps running.
    val run = java.util.concurrent.CompletableFuture.supplyAsync {
        kotlinx.coroutines.runBlocking { (worker as androidx.work.CoroutineWorker).doWork() }
    }
    val end = System.currentTimeMillis() + 30_000
    while (!run.isDone) {
        check(System.currentTimeMillis() < end) { "$uniqueName did not finish" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    return run.get()
}
