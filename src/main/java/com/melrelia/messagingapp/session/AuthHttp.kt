/*
 * Supplies a shared OkHttp client whose interceptor adds a capabilities header to requests for the
 * configured backend host and port. For authorized backend requests, it refreshes renewable
 * sessions near expiry, sends the latest stored token, and on a recognised 401/403 either
 * refreshes and retries once or reports the rejection to AuthSessions. Until init supplies a
 * context, those requests pass through unchanged apart from the header.
 */
package com.melrelia.messagingapp.session

import android.content.Context
import com.melrelia.messagingapp.utils.AppConfig
import com.melrelia.messagingapp.utils.SessionManager
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

object AuthHttp {
    @Volatile private var context: Context? = null
    /**
     * Built on first use; clients made through newBuilder keep this interceptor.
     */
    val base: OkHttpClient by lazy { OkHttpClient.Builder().addInterceptor(SessionInterceptor).build() }
    fun init(app: Context) { context = app.applicationContext }
    internal fun detachForTest() { context = null }

    fun newBuilder(): OkHttpClient.Builder = base.newBuilder()

    object SessionInterceptor : Interceptor {
        private val FINAL_CODES = setOf(
            "EXPIRED_TOKEN",
            "INVALID_TOKEN",
            "ACCOUNT_NOT_FOUND",
            "LEGACY_INVALID_OR_EXPIRED",
        )

        // Parsed on each access; if BASE_URL is not a valid HTTP URL this is null and all
        // backend-specific handling is skipped.
        private val ourHost: HttpUrl? get() = AppConfig.BASE_URL.toHttpUrlOrNull()

        override fun intercept(chain: Interceptor.Chain): Response {
            val ctx = context
            val request = chain.request()
            val ours = request.url.host == ourHost?.host &&
                request.url.port == ourHost?.port
            val prepared = if (ours) {
                request.newBuilder().header("X-FamSafe-Capabilities", "family-261-v1").build()
            } else {
                request
            }
            val ourBase = ourHost
            val header = prepared.header("Authorization")
            // Token handling applies only to authorized calls to our own backend
            if (ctx == null || header == null || ourBase == null ||
                prepared.url.host != ourBase.host || prepared.url.port != ourBase.port
            ) {
                return chain.proceed(prepared)
            }
            val sent = Jwt.bearer(header)
            var current = SessionManager.credentials(ctx)
            // This is true only when stored credentials exist and Jwt.sameLogin matches them to
            // the sent bearer. Otherwise the request is sent without refresh, retry or rejection
            // reporting.
            val stillSame = current != null && Jwt.sameLogin(sent, current.access)
            // Refresh ahead of expiry, then pick up the stored credentials
            if (stillSame && RenewableSessions.enabled &&
                current!!.mode == SessionMode.RENEWABLE &&
                AuthSessions.accessNearExpiry(current)
            ) {
                val refreshed = runBlocking { AuthSessions.refresh(ctx, null) }
                if (refreshed is RefreshOutcome.Refreshed) {
                    current = SessionManager.credentials(ctx)
                }
            }
            // If the stored access token differs from the one sent, for example after the refresh
            // above, the stored token replaces it before sending.
            var retried = if (stillSame && current != null && sent != current.access) {
                prepared.newBuilder()
                    .header("Authorization", "Bearer ${current.access}")
                    .build()
            } else {
                prepared
            }

            val response = chain.proceed(retried)
            val code = rejectionCode(response) ?: return response
            val retriedSnapshot = Jwt.bearer(retried.header("Authorization"))
            if (!stillSame) return response
            val currentMode = current?.mode

            if (RenewableSessions.enabled && currentMode == SessionMode.RENEWABLE &&
                code in setOf("EXPIRED_TOKEN", "INVALID_TOKEN")
            ) {
                // Only a Refreshed outcome carrying a different token triggers the single retry,
                // whose response is returned unchecked. Degraded and Restricted return the first
                // response without reporting, and other outcomes fall through.
                when (val refreshed = runBlocking { AuthSessions.refresh(ctx, retriedSnapshot) }) {
                    is RefreshOutcome.Refreshed -> if (refreshed.access != retriedSnapshot) {
                        response.close()
                        retried = retried.newBuilder()
                            .header("Authorization", "Bearer ${refreshed.access}")
                            .build()
                        return chain.proceed(retried)
                    }
                    is RefreshOutcome.Degraded,
                    is RefreshOutcome.Restricted -> return response
                    else -> Unit
                }
            }
            // HTTP_401 and any unlisted structured code return the response without reporting.
            if (code in FINAL_CODES) {
                AuthSessions.onAuthenticationRejected(ctx, retriedSnapshot, code)
            }
            return response
        }

        // A 403 maps to LEGACY_INVALID_OR_EXPIRED only for the exact legacy error text, and
        // otherwise to null. A 401 uses a nonblank "code" field, then the case-insensitive legacy
        // phrase, else HTTP_401.
        private fun rejectionCode(response: Response): String? {
            if (response.code != 401 && response.code != 403) return null
            val body = runCatching {
                // peekBody reads at most 2048 bytes without consuming the body, and a body that is
                // not JSON gives null.
                JSONObject(response.peekBody(2048).string())
            }.getOrNull()
            if (response.code != 401) {
                return if (body?.optString("error") ==
                    "Invalid or expired token"
                ) "LEGACY_INVALID_OR_EXPIRED" else null
            }
            val structured = body?.optString("code")?.takeIf { it.isNotBlank() }
            if (structured != null) return structured
            val error = body?.optString("error").orEmpty()
            return if (error.contains("invalid or expired token", true)) {
                "LEGACY_INVALID_OR_EXPIRED"
            } else {
                "HTTP_401"
            }
        }
    }
}
