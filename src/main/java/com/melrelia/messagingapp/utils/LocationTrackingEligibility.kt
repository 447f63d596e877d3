/*
 * Decides whether location tracking may run for the current session, using three checks. The local
 * check decodes the token payload to confirm its owner and time claims. The device check confirms
 * location permissions and that location services are on. The remote check asks the authority API
 * for contacts and requires at least one active sharing relationship. checkAuthorisation repeats
 * the local check before the request and again after a successful reply, and sorts every outcome
 * into Authorised, Revoked with a denial category, or TransientFailure. resumeFromForeground runs
 * only the local and device checks before starting the service.
 */
package com.melrelia.messagingapp.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.melrelia.messagingapp.api.InvitationApi
import com.melrelia.messagingapp.api.RelationshipContact
import com.melrelia.messagingapp.services.LocationTrackingService
import com.melrelia.messagingapp.session.AuthHttp
import com.melrelia.messagingapp.work.BootRestoration
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.UndeclaredThrowableException
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object LocationTrackingEligibility {
    /**
     * Read on every eligibleSession call, so replacing it changes the session source for all
     * checks here.
     */
    internal var sessionResolver: (Context) -> SessionManager.Session? = SessionManager::getSession
    /**
     * When set, getEffectiveAuthorityApi returns it instead of the default client.
     */
    internal var apiOverride: InvitationApi? = null
    /**
     * Built on first use only; its 5 s HTTP timeouts are shorter than the 6 s coroutine limit in
     * checkAuthorisation.
     */
    private val defaultAuthorityApi: InvitationApi by lazy {
        Retrofit.Builder()
            .baseUrl(AppConfig.BASE_URL)
            .client(
                AuthHttp.newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .callTimeout(5, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(InvitationApi::class.java)
    }

    internal fun getEffectiveAuthorityApi(): InvitationApi =
        apiOverride ?: defaultAuthorityApi

    /**
     * A missing "service_owner" key reads as null, which never equals the non-null owner.
     */
    fun hasOngoingTracking(context: Context, owner: String): Boolean =
        context.getSharedPreferences("tamper_monitor", Context.MODE_PRIVATE).getString("service_owner", null) == owner

    fun eligibleSession(context: Context): SessionManager.Session? {
        val session = sessionResolver(context) ?: return null
        // When identity differs from the token, only ownership is checked and expiry is ignored;
        // otherwise "exp" and "nbf" are checked against the current time too. The result is the
        // resolved session itself or null.
        val valid = if (session.identity != session.token) {
            tokenOwned(session.token, session.userId)
        } else tokenCurrent(session.token, session.userId)
        return if (valid) session else null
    }

    // Checks only that the token belongs to the owner; a zero "now" lets any expiry pass.
    internal fun tokenOwned(token: String, owner: String): Boolean =
        tokenCurrent(token, owner, now = 0L)

    /**
     * Any malformed input throws and lands in the catch as false: a segment count other than
     * three, bad Base64, unparsable JSON, or a missing or non-numeric "id" or "exp". Example with
     * now = 1000: exp 1001 passes, exp 1000 fails because expiry must be strictly later, and nbf
     * 1000 passes.
     */
    internal fun tokenCurrent(token: String, owner: String, now: Long = System.currentTimeMillis() / 1000): Boolean = try {
        val segments = token.removePrefix("Bearer ").trim().split('.')
        require(segments.size == 3 && segments.none(String::isBlank))
        val payload = Gson().fromJson(
            String(Base64.getUrlDecoder().decode(segments[1]), Charsets.UTF_8),
            JsonObject::class.java
        )
        payload["id"].asString == owner &&
            payload["exp"].asLong > now &&
            (!payload.has("nbf") || payload["nbf"].asLong <= now)
    } catch (_: Exception) {
        false
    }

    /**
     * Either fine or coarse permission counts as foreground access, and background permission is
     * required only when background is true.
     */
    fun deviceReady(context: Context, background: Boolean): Boolean {
        val hasForeground =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasBackground = !background ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        return hasForeground && hasBackground &&
            context.getSystemService(LocationManager::class.java).isLocationEnabled
    }

    suspend fun checkAuthorisation(context: Context, session: SessionManager.Session): AuthorisationResult {
        // No network call happens when the passed session no longer matches the current eligible
        // one.
        if (eligibleSession(context) != session) {
            return AuthorisationResult.Revoked("Invalid, expired, or mismatched local session", stopTracking = false, AuthorisationResult.Denial.LocalSessionInvalid)
        }
        return try {
            // A timeout returns null, which becomes a TimeoutException TransientFailure after the
            // block.
            withTimeoutOrNull(6_000) {
                val response = try {
                    getEffectiveAuthorityApi().contacts("Bearer ${session.token.removePrefix("Bearer ").trim()}")
                } catch (error: IOException) {
                    return@withTimeoutOrNull AuthorisationResult.TransientFailure(error)
                } catch (error: Exception) {
                    // Cancellation is rethrown so it stops the coroutine instead of turning into a
                    // failure result.
                    if (error is CancellationException) throw error
                    // Reflection wrappers are unwrapped so the result carries the underlying
                    // error.
                    val cause = (error as? UndeclaredThrowableException)?.undeclaredThrowable
                        ?: (error as? InvocationTargetException)?.targetException
                        ?: error
                    return@withTimeoutOrNull AuthorisationResult.TransientFailure(cause)
                }
                when {
                    response.isSuccessful -> {
                        // The session could have been replaced or expired while the request was in
                        // flight.
                        if (eligibleSession(context) != session) {
                            return@withTimeoutOrNull AuthorisationResult.Revoked("Session changed during verification", stopTracking = false, AuthorisationResult.Denial.LocalSessionInvalid)
                        }
                        // A missing body counts as transient, not as revocation.
                        val body = response.body() ?: return@withTimeoutOrNull AuthorisationResult
                            .TransientFailure(IOException("Authority response had no body"))
                        if (hasSharingAuthority(body)) {
                            AuthorisationResult.Authorised
                        } else {
                            // This is the only denial that leaves stopTracking and category at
                            // Revoked's defaults.
                            AuthorisationResult.Revoked(
                                reason = "No active paired family link or active friend sharing consent",
                            )
                        }
                    }
                    // 401 does not stop tracking. Any status other than success, 401 or 403
                    // becomes a TransientFailure naming the HTTP code.
                    response.code() == 401 -> AuthorisationResult.Revoked(
                        reason = "Authentication required",
                        stopTracking = false,
                        category = AuthorisationResult.Denial.AuthenticationInvalid,
                    )
                    response.code() == 403 -> {
                        // The error body's "code" field tells account restrictions apart from other denials.
                        val denialCode = runCatching { Gson().fromJson(response.errorBody()?.string(), JsonObject::class.java)
                            ?.get("code")?.asString }.getOrNull()
                        // An unreadable body or a missing "code" gives null, which falls through
                        // to Ambiguous.
                        if (denialCode in setOf("ACCOUNT_BANNED", "ACCOUNT_SUSPENDED")) {
                            AuthorisationResult.Revoked(
                                reason = "Account restricted",
                                stopTracking = false,
                                category = AuthorisationResult.Denial.AccountRestricted,
                            )
                        } else {
                            AuthorisationResult.Revoked(
                                reason = "Authority denied or temporarily unavailable",
                                stopTracking = false,
                                category = AuthorisationResult.Denial.Ambiguous,
                            )
                        }
                    }
                    else -> AuthorisationResult.TransientFailure(IOException("Server error HTTP ${response.code()}"))
                }
            } ?: AuthorisationResult.TransientFailure(TimeoutException("Authorisation check timed out"))
        } catch (error: CancellationException) {
            // Rethrown here as well, so a timeout or cancellation from outside is never reported
            // as a failure.
            throw error
        } catch (error: Exception) {
            AuthorisationResult.TransientFailure(error)
        }
    }

    /**
     * Revoked and TransientFailure both collapse to false.
     */
    suspend fun authorised(context: Context, session: SessionManager.Session): Boolean =
        checkAuthorisation(context, session) is AuthorisationResult.Authorised

    /**
     * Example: a friend whose sharing_state is "paused" does not count, but a paired family
     * contact with family_link_id "x" does.
     */
    internal fun hasSharingAuthority(contacts: List<RelationshipContact>): Boolean = contacts.any {
        (it.paired_family && !it.family_link_id.isNullOrBlank()) ||
            (it.friend && it.sharing_state == "active")
    }

    fun resumeFromForeground(context: Context, refreshGeofences: Boolean = false) {
        // Returns silently when the session or the device is not ready.
        val session = eligibleSession(context) ?: return
        if (!deviceReady(context, background = false)) return
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, LocationTrackingService::class.java)
                    .setAction("com.melrelia.messagingapp.RESUME_LOCATION")
                    .putExtra("refresh_geofences", refreshGeofences)
            )
            // Recovery is acknowledged only after the start request returns without throwing.
            BootRestoration.acknowledgeUserRecovery(context, session)
        } catch (_: SecurityException) {
            // Both refusals are logged and swallowed, so callers never see a start failure.
            Log.i("LocationStart", "Start refused: permission or eligibility")
        } catch (_: IllegalStateException) {
            Log.i("LocationStart", "Start refused: background restriction")
        }
    }
}
