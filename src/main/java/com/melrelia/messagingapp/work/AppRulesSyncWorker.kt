package com.melrelia.messagingapp.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException

/** Pulls the owner's app-rules snapshot queued by AppRulesSync.enqueue. */
class AppRulesSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val owner = inputData.getString("owner") ?: return Result.failure()
        // An owner who no longer enforces on this phone has nothing left to sync.
        if (SessionManager.enforcementOwner(applicationContext) != owner) return Result.success()
        return try {
            if (AppRulesSync.refresh(applicationContext, owner)) Result.success() else Result.retry()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
