package com.melrelia.messagingapp.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.melrelia.messagingapp.api.SocketManager
import com.melrelia.messagingapp.utils.AccountStatusPolicy
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * In-process authority for the signed-in account: single-flight session
 * renewal and the published auth state. Persistence lives in
 * SessionManager.
 */
object AuthSessions {

    private const val TAG = "AuthSessions"

    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Monotonic version bumped on every state publication; a refresh
     * settles against the version it took when it started.
     */
    @Volatile private var stateVersion = 0L

    @Synchronized private fun setState(value: AuthState): Long {
        _state.value = value
        stateVersion += 1
        return stateVersion
    }

    @Synchronized private fun settleOwn(since: Long, value: AuthState) {
        // A RESTRICTED state published while the refresh ran is never
        // overwritten by the refresh's own settle.
        if (stateVersion != since &&
            _state.value == AuthState.RESTRICTED &&
            value != AuthState.RESTRICTED
        ) return
        setState(value)
    }

    private val _state = MutableStateFlow(AuthState.SIGNED_OUT)
    val state: StateFlow<AuthState> = _state

    /**
     * Machine-readable codes that mean "this login's stored bearer is
     * dead". INCOMPLETE_REQUEST_CODES are kept apart: a client that failed
     * to present its session proves nothing about the server's sessions.
     */
    val REAUTH_CODES = setOf(
        "REFRESH_REUSE_DETECTED",
        "TOKEN_THEFT_DETECTED",
        "SESSION_REVOKED",
        "SESSION_EXPIRED",
        "INVALID_REFRESH_TOKEN"
    )

    val INCOMPLETE_REQUEST_CODES = setOf(
        "DEVICE_ID_REQUIRED",
        "MISSING_REFRESH_TOKEN"
    )

    @Volatile private lateinit var app: Context

    // Degraded refresh backoff: gates only unforced refresh attempts.
    @Volatile private var failures = 0
    @Volatile private var backoffUntil = 0L

    /** Number of refresh requests issued; read by tests. */
    internal var refreshCalls = 0
        private set

    /**
     * The server code that last moved a login to REAUTH_REQUIRED.
     * Intentionally not persisted.
     */
    @Volatile
    var lastReauthCode: String? = null
        private set

    @Volatile private var retryJob: Job? = null

    // Test seams.
    internal var http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    internal var baseUrl: () -> String = { AppConfig.BASE_URL }
    /** Monotonic clock: backoff gates and retry timers (wall-clock
     *  adjustments must never skip or repeat refresh attempts). */
    internal var elapsed: () -> Long = { SystemClock.elapsedRealtime() }
    /** Wall clock: expiresIn results and access-lifetime checks. */
    internal var wall: () -> Long = { System.currentTimeMillis() }

    /**
     * Resolve the boot state from the last committed login.
     */
    fun init(context: Context) {
        app = context.applicationContext
        SessionManager.migrateLegacyStorage(app)
        setState(
            when {
                SessionManager.getUserId(app) != null -> AuthState.ACTIVE
                SessionManager.retainedReason(app) ==
                    SessionManager.Retained.REAUTH_REQUIRED -> AuthState.REAUTH_REQUIRED
                else -> AuthState.SIGNED_OUT
            }
        )
    }

    /** Called after a successful login persists its session. */
    internal fun onSignedIn(c: Credentials) {
        failures = 0
        backoffUntil = 0L
        lastReauthCode = null
        setState(AuthState.ACTIVE)
    }

    internal fun onSignedOut() {
        retryJob?.cancel()
        failures = 0
        backoffUntil = 0L
        setState(AuthState.SIGNED_OUT)
    }

    /** A login branch ended by the storage transaction: publish the
     *  resulting state directly. */
    internal fun onLoginEnded(userId: String, reason: SessionManager.Retained) {
        retryJob?.cancel()
        failures = 0
        backoffUntil = 0L
        setState(
            if (reason == SessionManager.Retained.REAUTH_REQUIRED)
                AuthState.REAUTH_REQUIRED else AuthState.SIGNED_OUT
        )
    }

    /** Publish that the account is restricted. */
    fun onRestricted() {
        setState(AuthState.RESTRICTED)
    }

    /**
     * Leave RESTRICTED for ACTIVE; a no-op in any other state.
     */
    @Synchronized
    fun onRestrictionCleared() {
        if (_state.value == AuthState.RESTRICTED) setState(AuthState.ACTIVE)
    }

    fun accessNearExpiry(c: Credentials, marginMs: Long = 60_000L): Boolean =
        c.mode == SessionMode.RENEWABLE &&
            (c.accessExpiresAt ?: 0L) - marginMs <= wall()

    /**
     * Renew the active session's access token. A caller that observed a
     * rejected bearer passes it in: if the stored access already replaced
     * it and is not near expiry, that access is returned without a
     * request. Concurrent callers serialize through the mutex.
     */
    suspend fun refresh(
        context: Context,
        rejectedAccess: String? = null,
        force: Boolean = false
    ): RefreshOutcome = mutex.withLock {
        val current = SessionManager.credentials(context)
            ?: return RefreshOutcome.NotApplicable
        if (!RenewableSessions.enabled ||
            current.mode != SessionMode.RENEWABLE ||
            current.refresh.isNullOrBlank()
        ) return RefreshOutcome.NotApplicable

        if (rejectedAccess != null) {
            // A 401 for another account is no authority over this one.
            if (!Jwt.sameLogin(rejectedAccess, current.access)) {
                return RefreshOutcome.NotApplicable
            }
            // A fresher access already replaced the rejected bearer, and
            // the current one is not near its deadline: reuse it without a
            // request. A 401 for the CURRENT access always proceeds.
            if (Jwt.bearer(rejectedAccess) != current.access && !accessNearExpiry(current)) {
                return RefreshOutcome.Refreshed(current.access)
            }
        } else if (!force && !accessNearExpiry(current)) {
            // An unforced caller with a fresh access is a no-op.
            return RefreshOutcome.Refreshed(current.access)
        }
        if (!force && elapsed() < backoffUntil) return RefreshOutcome.Degraded

        // Only a real renewal attempt changes state: the paths above issue
        // no request, so they must not leave the session in REFRESHING.
        val since = setState(AuthState.REFRESHING)
        refreshCalls++
        // Refresh token + device id in the body, no current access as
        // identity proof.
        val body = JSONObject()
            .put("refreshToken", current.refresh)
            .put("deviceId", DeviceIdentity.get(context))
            .toString()
        val request = Request.Builder()
            .url("${baseUrl().trimEnd(*charArrayOf())}/api/auth/refresh")
            .header(
                "X-FamSafe-Client-Capabilities",
                "renewable_sessions"
            )
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val (status, responseBody, retryAfter) = try {
            withContext(Dispatchers.IO) {
                http.newCall(request).execute().use { r ->
                    Triple(r.code, r.body?.string().orEmpty(), r.header("Retry-After"))
                }
            }
        } catch (e: IOException) {
            // Only an answer for THIS login's start-state may move the
            // state: after an account switch (or a logout) the outcome
            // belongs to a credential set nobody still holds.
            if (!stillCurrent(context, current)) {
                settleStale(context, since)
                return RefreshOutcome.NotApplicable
            }
            return degraded(current, since, null, "network:${e.javaClass.simpleName}")
        }
        val json = runCatching { JSONObject(responseBody) }.getOrNull()
        val serverCode = json?.optString("code")?.takeIf { it.isNotBlank() }
        // The latest committed credential set is the ONLY authority an
        // answer may act on.
        val latest = SessionManager.credentials(context)
        if (latest == null ||
            latest.userId != current.userId ||
            latest.identity != current.identity ||
            latest.refresh != current.refresh
        ) {
            settleStale(context, since)
            return RefreshOutcome.NotApplicable
        }
        when {
            status in 200..299 -> {
                val access = json?.optString("token")
                    ?.takeIf { it.isNotBlank() }?.let(Jwt::bearer)
                val refresh = json?.optString("refreshToken")?.takeIf { it.isNotBlank() }
                val generation = json?.optLong("generation", -1L) ?: -1L
                val sessionId = json?.optString("sessionId")?.takeIf { it.isNotBlank() }
                if (json == null || access == null || refresh == null ||
                    generation < 1L || sessionId == null
                ) return degraded(current, since, null, "malformed")
                // The replacement must be THIS login's: same sid, same
                // account, same generation.
                val fields = Jwt.payload(access)
                    ?: return degraded(current, since, null, "malformed_access")
                if (sessionId != current.sessionId ||
                    Jwt.sessionId(access) != current.sessionId
                ) {
                    Log.w(TAG, "refresh answered for another session; ignored")
                    return degraded(current, since, null, "session_mismatch")
                }
                val account = Jwt.subject(access)
                if (!current.userId.equals(account ?: "", ignoreCase = true)) {
                    Log.w(TAG, "refresh answered for another account; ignored")
                    return degraded(current, since, null, "account_mismatch")
                }
                if (fields.optLong("generation", -1L) != generation) {
                    return degraded(current, since, null, "generation_mismatch")
                }
                if (generation < latest.generation) {
                    Log.i(TAG, "stale generation $generation < ${latest.generation} discarded")
                    settleOwn(since, AuthState.ACTIVE)
                    return RefreshOutcome.Refreshed(latest.access)
                }
                if (generation == latest.generation) {
                    // Same generation: only an identical refresh token is a
                    // replay of the committed rotation.
                    return if (refresh == latest.refresh) {
                        failures = 0
                        backoffUntil = 0L
                        settleOwn(since, AuthState.ACTIVE)
                        RefreshOutcome.Refreshed(latest.access)
                    } else {
                        degraded(current, since, null, "same_generation_conflict")
                    }
                }
                val expiresAt = json.optLong("expiresIn", 0L).takeIf { it > 0L }
                    ?.let { wall() + it * 1000 } ?: Jwt.expiresAtMillis(access)
                val replacement = latest.copy(
                    access = access,
                    accessExpiresAt = expiresAt,
                    refresh = refresh,
                    generation = generation
                )
                if (!SessionManager.replaceCredentials(context, latest, replacement)) {
                    // Another committed transition won the fence; its
                    // owner publishes its own state.
                    settleStale(context, since)
                    return RefreshOutcome.NotApplicable
                }
                failures = 0
                backoffUntil = 0L
                settleOwn(since, AuthState.ACTIVE)
                // Hand the renewed access to the realtime connection.
                SocketManager.onAccessRefreshed(current.userId, access)
                return RefreshOutcome.Refreshed(access)
            }
            status == 403 && com.melrelia.messagingapp.utils.AccountStatusPolicy
                .restrictionCode(responseBody) != null -> {
                // The server reported an account restriction: apply it and
                // publish RESTRICTED.
                val signal = AccountStatusPolicy.fromHttp(403, responseBody)
                AccountStatusPolicy.apply(current.userId, signal, "refresh_403")
                setState(AuthState.RESTRICTED)
                return RefreshOutcome.Restricted
            }
            status == 401 && serverCode !in INCOMPLETE_REQUEST_CODES -> {
                // The session cannot be renewed: end the login, keeping it
                // marked as needing re-authentication. An incomplete request
                // is deferred like any other failure below.
                lastReauthCode = serverCode ?: "HTTP_$status"
                Log.i(TAG, "session not renewable: $lastReauthCode")
                SessionManager.endLogin(
                    context,
                    SessionManager.Retained.REAUTH_REQUIRED
                )
                return RefreshOutcome.ReauthRequired(serverCode)
            }
            else -> return degraded(
                current, since, retryAfter,
                "http_$status${serverCode?.let { ":$it" } ?: ""}"
            )
        }
    }

    /** True only when the exact credential set a refresh started from is
     *  still this login's current one. */
    private fun stillCurrent(context: Context, start: Credentials): Boolean {
        val now = SessionManager.credentials(context)
        return now != null && now.userId == start.userId &&
            now.identity == start.identity && now.refresh == start.refresh
    }

    private fun degraded(owner: Credentials, since: Long, retryAfter: String?, why: String): RefreshOutcome {
        failures++
        val retryDelays = longArrayOf()
        val delayMs = retryAfter?.toLongOrNull()?.times(1000)?.coerceIn(1_000L, 900_000L)
            ?: retryDelays[(failures - 1).coerceAtMost(7)]
        backoffUntil = elapsed() + delayMs
        settleOwn(since, AuthState.DEGRADED)
        Log.i(TAG, "refresh deferred ($why), retry in ${delayMs / 1000}")
        if (::app.isInitialized) {
            retryJob?.cancel()
            retryJob = scope.launch {
                delay(delayMs)
                // The login this retry serves may have ended (logout,
                // switch) while the timer ran.
                if (!stillCurrent(app, owner)) return@launch
                runCatching { refresh(app, null, force = true) }
            }
        }
        return RefreshOutcome.Degraded
    }

    /**
     * A started refresh lost its authority (logout or account switch while
     * it ran): settle the state from the CURRENT branch, but only if
     * nobody published since.
     */
    private fun settleStale(context: Context, since: Long) {
        val fallback = when {
            SessionManager.getUserId(context) != null -> AuthState.ACTIVE
            SessionManager.retainedReason(context) ==
                SessionManager.Retained.REAUTH_REQUIRED -> AuthState.REAUTH_REQUIRED
            else -> AuthState.SIGNED_OUT
        }
        synchronized(this) {
            if (stateVersion == since && _state.value == AuthState.REFRESHING) setState(fallback)
        }
    }

    /**
     * A non-refresh request came back 401 with [rejectedAccess]: if that is
     * the stored current bearer, its login ends and needs a new sign-in.
     * No-op for any access that is not the committed credential set's
     * current one. A renewable session's EXPIRED_TOKEN is not terminal:
     * the refresher owns it.
     */
    fun onAuthenticationRejected(context: Context, rejectedAccess: String?, code: String?) {
        val current = SessionManager.credentials(context) ?: return
        if (Jwt.bearer(rejectedAccess) != current.access) return
        if (RenewableSessions.enabled &&
            current.mode == SessionMode.RENEWABLE &&
            code == "EXPIRED_TOKEN"
        ) return
        lastReauthCode = code ?: "HTTP_401"
        Log.i(TAG, "authentication rejected ($lastReauthCode): re-authentication required")
        Handler(Looper.getMainLooper()).post {
            // End the CAPTURED login only: a newer login committed since
            // must survive this old 401.
            val now = SessionManager.credentials(context)
            if (now?.identity == current.identity && now?.access == current.access) {
                SessionManager.endLogin(
                    context, SessionManager.Retained.REAUTH_REQUIRED
                )
            }
        }
    }

    /**
     * Best-effort server-side logout authorized by the session's access
     * token. Sessions that are neither renewable nor carry a session id
     * stay local.
     */
    fun revoke(c: Credentials?) {
        if (c == null || !RenewableSessions.enabled ||
            c.mode != SessionMode.RENEWABLE &&
            Jwt.sessionId(c.access) == null
        ) return
        scope.launch {
            // The refresh token rides in the body.
            val body = JSONObject().apply {
                c.refresh?.let { put("refreshToken", it) }
            }.toString()
            runCatching {
                http.newCall(
                    Request.Builder()
                        .url("${baseUrl().trimEnd(*charArrayOf())}/api/auth/logout")
                        .header("Authorization", "Bearer ${c.access}")
                        .post(body.toRequestBody("application/json".toMediaType()))
                        .build()
                ).execute().close()
            }
        }
    }

    internal fun resetForTest() {
        failures = 0
        backoffUntil = 0L
        refreshCalls = 0
        lastReauthCode = null
        retryJob?.cancel()
        setState(AuthState.SIGNED_OUT)
    }
}
