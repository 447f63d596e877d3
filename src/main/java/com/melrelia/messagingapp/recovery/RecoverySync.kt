/*
 * Polls a server recovery channel in the background for the current enforcement owner, at most
 * once per 30 seconds and never while a previous poll is still active. trigger launches a
 * coroutine that holds credentialMutex for the whole sync, so other holders of that mutex are
 * serialized with it. sync creates a channel over the session token when none is stored, posts up
 * to 32 stored events with the channel secret, and passes a 200 reply to GuardianRecovery.polled
 * before reconciling the device lock on the main thread.
 */
package com.melrelia.messagingapp.recovery

import android.content.Context
import android.os.SystemClock
import com.melrelia.messagingapp.services.RestrictionEnforcer
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.session.DeviceIdentity
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Throttled background poll of the recovery channel, serialized by the credential mutex. */
object RecoverySync {
  /**
   * Held across network calls, so any other code taking this mutex waits until a running poll
   * finishes.
   */
  internal val credentialMutex = Mutex()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val http =
      OkHttpClient.Builder()
          .connectTimeout(10, TimeUnit.SECONDS)
          .callTimeout(20, TimeUnit.SECONDS)
          .build()
  private var next = 0L
  private var job: Job? = null

  @Synchronized
  fun trigger(context: Context) {
    val now = SystemClock.elapsedRealtime()
    // A trigger at 10_000 ms sets next to 40_000, so calls before 40_000, or while a job is
    // active, return without launching, even when the earlier poll failed.
    if (job?.isActive == true || now < next) return
    next = now + 30_000
    // The application context is kept so the coroutine does not hold an Activity alive.
    val appContext = context.applicationContext
    job =
        scope.launch {
          try {
            credentialMutex.withLock { sync(appContext) }
          } catch (e: CancellationException) {
            // Rethrown so cancellation is not swallowed by the generic catch below.
            throw e
          } catch (e: Exception) {
            // Failures are ignored; the next trigger retries.
          }
        }
  }

  private suspend fun sync(c: Context) {
    val s = SessionManager.enforcementOwner(c) ?: return
    // Provision a channel on the server when none is stored yet.
  var ch = GuardianRecovery.channel(c, s)
        if (ch == null) {
      val session = SessionManager.getSession(c) ?: return
      val provisioned = Request.Builder()
          .url("${AppConfig.BASE_URL.trimEnd('/')}/api/recovery/channels")
          .header("Authorization", "Bearer ${session.token}")
          .post(
              JSONObject().put("deviceId", DeviceIdentity.get(c))
                  .toString()
                  .toRequestBody("application/json".toMediaType())
          )
          .build()
      val created =
          AuthHttp.base.newCall(provisioned).execute().use {
          if (it.isSuccessful) JSONObject(it.body?.string().orEmpty()) else null
          } ?: return
      // A channel created for an owner who was replaced during the request is not installed.
      if (SessionManager.enforcementOwner(c) != s) return
      GuardianRecovery.install(c, s, created); ch = GuardianRecovery.channel(c, s) ?: return
    }
    val local = ch.optJSONArray("events") ?: JSONArray()
    // Only the first 32 events are sent: with 50 stored events, indices 0 through 31 go out.
    val bounded = JSONArray((0 until minOf(local.length(), 32)).map { local.getJSONObject(it) })
    val body =
        JSONObject().put("deviceId", DeviceIdentity.get(c)).put("events", bounded).also { json ->
          ch.optString("remoteId").takeIf { it.isNotEmpty() }?.let { json.put("appliedId", it) }
        }
    val request =
        Request.Builder()
            .url("${AppConfig.BASE_URL.trimEnd('/')}/api/recovery/poll")
            .header("Authorization", "Bearer ${ch.getString("secret")}")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
    // The elapsed round-trip time is passed to polled.
    val started = SystemClock.elapsedRealtime()
    val (code, bytes) =
        http.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
    // Drop the result if the owner or the channel secret changed while polling.
    if (SessionManager.enforcementOwner(c) != s || GuardianRecovery.channel(c, s)?.optString("secret") != ch.getString("secret")) return
    if (code == 200) {
      GuardianRecovery.polled(c, s, JSONObject(bytes), SystemClock.elapsedRealtime() - started)
      // The lock reconcile runs on the main dispatcher.
      withContext(Dispatchers.Main) { RestrictionEnforcer.reconcileDeviceLock(c) }
    } else if (code == 401) GuardianRecovery.revoked(c, s)
  }
}
