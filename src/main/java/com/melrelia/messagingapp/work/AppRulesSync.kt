/*
 * Keeps each account's app-blocking rules in memory in step with the rules cached in the local
 * database and on the server. initialize binds AppBlockManager to the account and starts one
 * observer that pushes every stored rule list into it. refresh downloads a snapshot and replaces
 * the stored rows, and the observer then applies them. enqueue runs an immediate refresh and also
 * queues a retrying background job. The observer and owner fields are only written inside the
 * synchronized initialize.
 */
package com.melrelia.messagingapp.work

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.local.AppRuleEntity
import com.melrelia.messagingapp.local.ChatDatabase
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppBlockManager
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Process-level singleton that keeps in-memory enforcement synced to locally cached server rules.
 */
object AppRulesSync {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only one observer runs at a time; starting a new one cancels the previous one.
     */
    private var observer: Job? = null
    private var owner: String? = null

    @Synchronized
    fun initialize(context: Context, userId: String) {
        // Bind in-memory enforcement to this account before returning.
        AppBlockManager.initialize(context, userId)

        // Returns early only when the same account still has a live observer and a managed cache.
        // For example, switching from account A to B cancels A's observer and starts B's.
        if (owner == userId && observer?.isActive == true && AppBlockManager.hasManagedCache(userId)) return
        observer?.cancel()
        owner = userId

        val appContext = context.applicationContext
        observer = scope.launch {
            try {
                val dao = ChatDatabase.getDatabase(appContext, userId).appRuleDao()
                // collectLatest abandons an emission still being applied as soon as a newer rule
                // list arrives.
                dao.observe().collectLatest { rules ->
                    // Ignore emissions for an account that no longer owns enforcement.
                    if (SessionManager.enforcementOwner(appContext) != userId) return@collectLatest
                    // A null revision means no managed snapshot has been stored for this account yet.
                    if (dao.revision() == null) return@collectLatest
                    // If two rows share a packageName, the later one wins.
                    val managedRules = rules.associateBy { it.packageName }
                    AppBlockManager.applyManagedRules(userId, managedRules)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancel() on an account switch ends the
                // coroutine instead of being logged as a failure.
                throw error
            } catch (error: Exception) {
                // After a logged failure the job is no longer active, so the next initialize for
                // this account starts a fresh observer.
                Log.w("AppRulesSync", "AppRules observer failed", error)
            }
        }
    }

    /**
     * Returns false if there is no session, the session is for another account, the body is empty,
     * the response is unsuccessful, or the session changed during the call. Network exceptions
     * propagate to the caller.
     */
    suspend fun refresh(context: Context, userId: String): Boolean {
        val session = SessionManager.getSession(context) ?: return false
        if (session.userId != userId) return false

        // Bind in-memory enforcement before making the network call.
        initialize(context, userId)

        val retrofit = Retrofit.Builder()
            .client(AuthHttp.base)
            .baseUrl(AppConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val api = retrofit.create(AuthApiService::class.java)
        // Both "Bearer abc" and "abc" become "Bearer abc", so the prefix is never doubled.
        val authHeader = "Bearer ${session.token.removePrefix("Bearer ")}"

        val response = api.getAppRulesSnapshot(authHeader, userId)
        val snapshot = response.body() ?: return false
        // Drops the snapshot if the session changed while the request was in flight, for example
        // after a logout or an account switch.
        if (!response.isSuccessful || SessionManager.getSession(context) != session) return false

        val entities = snapshot.rules.map {
            AppRuleEntity(it.package_name, it.category_id, it.category_blocked, it.dailyLimit, it.is_blocked)
        }
        val dao = ChatDatabase.getDatabase(context, userId).appRuleDao()
        // Stores a revision, which lets the observer stop skipping emissions for this account.
        dao.replace(snapshot.revision, entities)
        // The DAO observer started by initialize() applies the replaced rules.
        return true
    }

    fun enqueue(context: Context, userId: String) {
        // Only the current enforcement owner schedules a sync.
        if (SessionManager.enforcementOwner(context) != userId) return
        initialize(context, userId)
        val appContext = context.applicationContext
        scope.launch {
            try {
                // Both exceptions and a false result are ignored here.
                refresh(appContext, userId)
            } catch (error: Exception) {
                // Best effort; the queued work below retries the sync.
            }
        }
        // runCatching swallows any failure to schedule the work.
        runCatching {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "app_rules:$userId",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<AppRulesSyncWorker>()
                    .setInputData(workDataOf("owner" to userId))
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // If expedited quota is used up, the job still runs as ordinary work.
                            setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        }
                    }
                    .build()
            )
        }
    }
}
