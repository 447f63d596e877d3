/*
 * Keeps a device's push token tied to whichever account is signed in, and revokes it on sign-out
 * so it keeps trying until the revocation succeeds. A single lazily built PushTokenOwnership gets
 * its inputs here as lambdas: the current session, Firebase token fetch and delete, a Retrofit
 * backend, and SharedPreferences holding a pending-revocation flag and a request sequence.
 * Registration and revocation run as coroutines on a shared IO scope. Any failure enqueues one
 * unique WorkManager job, which waits for a network connection and backs off exponentially.
 */
package com.melrelia.messagingapp.services

import android.app.NotificationManager
import android.content.Context
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.melrelia.messagingapp.api.AuthApiService
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.PushAccount
import com.melrelia.messagingapp.utils.PushRegistration
import com.melrelia.messagingapp.utils.PushTokenBackend
import com.melrelia.messagingapp.utils.PushTokenOwnership
import com.melrelia.messagingapp.utils.SessionManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Process-scoped wiring for the token-ownership protocol. The policy lives
 * in `utils.PushTokenOwnership`; this object supplies the platform ports — the session
 * store, the FCM SDK, a dedicated OkHttp client — that belong in the app module.
 *
 * Sign-out ordering: `markSignedOut` + `schedule` run synchronously; the network attempt
 * that follows is best-effort and the worker retries when it does not succeed.
 */
object PushTokenRegistrar {
    private const val TAG = "FCM_TOKEN"
    private const val PREFS = "push_token_ownership"
    private const val KEY_PENDING = "revocation_pending"
    private const val KEY_SEQUENCE = "request_sequence"
    /**
     * Unique work name. With REPLACE, each schedule call swaps out any request still pending under
     * this name, so only one is ever queued.
     */
    private const val WORK = "push-token-revocation"
    private const val SAFE_ZONE_CHANNEL = "safe_zone_alerts_channel_v1"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile so a thread that skips the lock in get still sees a fully built instance.
     */
    @Volatile private var instance: PushTokenOwnership? = null

    /**
     * Double-checked locking builds at most one PushTokenOwnership per process. It locks on this
     * object, the same lock nextSequence and raiseSequence use.
     */
    fun get(context: Context): PushTokenOwnership =
        instance ?: synchronized(this) {
            instance ?: build(context.applicationContext).also { instance = it }
        }

    /**
     * Null when no session is stored, which makes registerCurrent return without doing anything.
     */
    fun account(context: Context): PushAccount? =
        SessionManager.getSession(context)?.let { PushAccount(it.userId, it.token) }

    fun registerCurrent(context: Context) {
        val app = context.applicationContext
        val acct = account(app) ?: return
        scope.launch {
            // A false result enqueues the same unique work used for sign-out, replacing any
            // request already pending.
            if (!get(app).register(acct)) {
                Log.w(TAG, "Token registration not confirmed; will retry when online")
                schedule(app)
            }
        }
    }

    /** Arms durable revocation, clears this account's notifications and starts a revocation attempt.
     *  `previous` is the pre-wipe session used for that attempt. */
    fun onSignedOut(context: Context, previous: SessionManager.Session?) {
        val app = context.applicationContext
        val ownership = get(app)
        // Durable and synchronous first, before the in-process attempt below.
        ownership.markSignedOut()
        // The 30-second delay leaves room for the in-process attempt below. If that attempt fails,
        // it calls schedule with no delay, and REPLACE supersedes this pending request.
        schedule(app, delaySeconds = 30)
        clearAccountNotifications(app)

        // A null previous session passes null to revoke.
        val snapshot = previous?.let { PushAccount(it.userId, it.token) }
        scope.launch {
            val report = ownership.revoke(snapshot)
            if (report.complete) Log.i(TAG, "Sign-out: device token revoked")
            else {
                Log.w(TAG, "Sign-out: revocation not confirmed (server=${report.serverUnregistered}); retrying when online")
                schedule(app)
            }
        }
    }

    /**
     * Runs only when a network is connected. Retries back off exponentially from 30 seconds, e.g.
     * 30, 60, 120.
     */
    private fun schedule(context: Context, delaySeconds: Long = 0) {
        val request = OneTimeWorkRequest.Builder(PushTokenRevocationWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
    }

    // Removes only this account's chat and safe-zone notifications and its chat shortcuts.
    private fun clearAccountNotifications(context: Context) {
        try {
            val service = context.getSystemService(NotificationManager::class.java)
            val channels = setOf("chat_messages_channel_v2.1", SAFE_ZONE_CHANNEL)
            // A null NotificationManager gives an empty list, so nothing is cancelled.
            val ours = service?.activeNotifications.orEmpty().filter { it.notification.channelId in channels }
            for (posted in ours) {
                // Cancelling needs the same tag and id pair the notification was posted with.
                NotificationManagerCompat.from(context).cancel(posted.tag, posted.id)
            }
            ChatBubbleNotifications.clearForSignOut()
            // Only shortcuts whose id starts with "chat_" are removed, from both the dynamic and
            // the long-lived sets.
            val ids = ShortcutManagerCompat.getDynamicShortcuts(context).map { it.id }.filter { it.startsWith("chat_") }
            if (ids.isNotEmpty()) {
                ShortcutManagerCompat.removeDynamicShortcuts(context, ids)
                ShortcutManagerCompat.removeLongLivedShortcuts(context, ids)
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "Could not clear chat notifications: ${e.javaClass.simpleName}")
        }
    }

    private fun build(app: Context): PushTokenOwnership {
        // Dedicated client built from the authenticated HTTP client with short timeouts.
        val client = AuthHttp.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
        val api = Retrofit.Builder()
            .baseUrl(AppConfig.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return PushTokenOwnership(
            currentAccount = { account(app) },
            firebaseToken = {
                withContext(Dispatchers.IO) {
                    // Waits at most 15 seconds. Any failure or timeout becomes null instead of
                    // throwing.
                    runCatching { Tasks.await(FirebaseMessaging.getInstance().token, 15, TimeUnit.SECONDS) }.getOrNull()
                }
            },
            deleteFirebaseToken = {
                withContext(Dispatchers.IO) {
                    // True only if the deletion finished within 15 seconds without an error.
                    runCatching { Tasks.await(FirebaseMessaging.getInstance().deleteToken(), 15, TimeUnit.SECONDS) }.isSuccess
                }
            },
            backend = object : PushTokenBackend {
                // A 2xx response is Saved and a 409 goes to supersededBy. Other status codes and
                // thrown exceptions become Failed rather than propagating. The sequence is sent as
                // a string.
                override suspend fun register(authorization: String, token: String, sequence: Long): PushRegistration = try {
                    val body = mapOf("fcm_token" to token, "sequence" to sequence.toString())
                    val res = api.updateFcmToken(authorization, body)
                    when {
                        res.isSuccessful -> PushRegistration.Saved
                        res.code() == 409 -> supersededBy(res.errorBody()?.string())
                        else -> {
                            Log.w(TAG, "Register not saved (HTTP ${res.code()})")
                            PushRegistration.Failed
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Register failed: ${e.javaClass.simpleName}")
                    PushRegistration.Failed
                }

                override suspend fun unregister(authorization: String, token: String, sequence: Long): Boolean = try {
                    // False on a non-2xx response or on any exception.
                    api.unregisterFcmToken(authorization, mapOf("fcm_token" to token, "sequence" to sequence.toString())).isSuccessful
                } catch (e: Exception) {
                    Log.w(TAG, "Unregister failed: ${e.javaClass.simpleName}")
                    false
                }
            },
            readPending = { prefs.getBoolean(KEY_PENDING, false) },
            writePending = { value -> prefs.edit().putBoolean(KEY_PENDING, value).commit() },
            nextSequence = {
                synchronized(PushTokenRegistrar) {
                    // Each value is strictly greater than the last and never below the wall clock
                    // in milliseconds. For example, a stored 1,000 with a clock of
                    // 1,700,000,000,000 yields the clock value. If the clock has gone back below
                    // the stored value, the result is stored + 1.
                    val next = maxOf(prefs.getLong(KEY_SEQUENCE, 0L) + 1L, System.currentTimeMillis())
                    prefs.edit().putLong(KEY_SEQUENCE, next).commit()
                    next
                }
            },
            raiseSequence = { seen ->
                synchronized(PushTokenRegistrar) {
                    // The stored sequence only ever rises. With 500 stored, seeing 800 stores 800,
                    // while seeing 300 leaves it unchanged.
                    if (prefs.getLong(KEY_SEQUENCE, 0L) < seen) {
                        prefs.edit().putLong(KEY_SEQUENCE, seen).commit()
                    }
                }
            },
        )
    }

    /**
     * Reads a 409 body. Only a `PUSH_TOKEN_SUPERSEDED` code carrying a `sequence` is
     * Superseded; any other or unreadable body is Failed.
     */
    fun supersededBy(body: String?): PushRegistration {
        return try {
            // A null body becomes an empty string, which JSONObject rejects with JSONException, so
            // the result is Failed.
            val json = JSONObject(body ?: "")
            if (json.optString("code") != "PUSH_TOKEN_SUPERSEDED" || !json.has("sequence")) {
                return PushRegistration.Failed
            }
            // A sequence that is present but not numeric throws JSONException here, which also
            // gives Failed.
            PushRegistration.Superseded(json.getLong("sequence"))
        } catch (_: JSONException) {
            PushRegistration.Failed
        }
    }
}
