package com.melrelia.messagingapp.tamper

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * WorkManager jobs of tamper protection: the periodic watchdog check, the upload of recorded
 * events and the deferred or retried protection sync.
 */
object TamperWork {
    private const val WATCHDOG = "tamper_watchdog"
    private const val SYNC = "protection_sync"
    private const val OWNER = "owner"

    private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** KEEP leaves an existing schedule alone, so every app start does not restart the period. */
    fun scheduleWatchdog(context: Context) {
        runCatching {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WATCHDOG,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<Watchdog>(15, TimeUnit.MINUTES).build(),
            )
        }.onFailure { Log.w("TamperWork", "Watchdog not scheduled", it) }
    }

    /**
     * One upload per owner. KEEP leaves a queued or running upload in place: it reads the pending
     * events again on every pass, so events recorded meanwhile are sent by it.
     */
    fun scheduleUpload(context: Context, owner: String) {
        runCatching {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "tamper_upload:$owner",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<Upload>()
                    .setInputData(workDataOf(OWNER to owner))
                    .setConstraints(network)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        }.onFailure { Log.w("TamperWork", "Tamper upload not scheduled", it) }
    }

    /** REPLACE keeps a single pending sync, due after [delay] milliseconds. */
    fun scheduleProtectionSync(context: Context, delay: Long = 0L) {
        runCatching {
            WorkManager.getInstance(context).enqueueUniqueWork(
                SYNC,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<Sync>()
                    .setInitialDelay(delay.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
                    .setConstraints(network)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        }.onFailure { Log.w("TamperWork", "Protection sync not scheduled", it) }
    }

    class Watchdog(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            TamperMonitor.evaluate(applicationContext)
            return Result.success()
        }
    }

    class Upload(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            val owner = inputData.getString(OWNER) ?: return Result.failure()
            val session = SessionManager.getSession(applicationContext)
            // Events of an owner who is no longer signed in stay stored until that owner is back.
            if (session?.userId != owner) return Result.success()
            return try {
                val api = Retrofit.Builder()
                    .client(AuthHttp.base)
                    .baseUrl(AppConfig.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(AuthApiService::class.java)
                val uploaded = TamperReporter(TamperEventDatabase.get(applicationContext).events(), api)
                    .upload(owner, session.token) {
                        !isStopped && SessionManager.getSession(applicationContext) == session
                    }
                if (uploaded) Result.success() else Result.retry()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("TamperWork", "Tamper events kept for retry", error)
                Result.retry()
            }
        }
    }

    class Sync(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result = when {
            ProtectionSync.refresh(applicationContext) -> Result.success()
            // Without a session there is nothing to sync until the next sign-in triggers one.
            SessionManager.getSession(applicationContext) == null -> Result.success()
            else -> Result.retry()
        }
    }
}
