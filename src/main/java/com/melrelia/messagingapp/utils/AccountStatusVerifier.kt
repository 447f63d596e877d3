package com.melrelia.messagingapp.utils

import android.content.Context

import com.melrelia.messagingapp.api.AuthApiService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import retrofit2.Response

/**
 * Active account-status verification with backoff between checks:
 *
 *   10s → 20s → 40s → 60s, capped.
 */
object AccountStatusVerifier {

    const val BASE_MS = 10_000L
    const val MAX_MS = 60_000L

    /**
     * Volatile so a job set by one caller is seen by the others.
     */
    @Volatile private var running: Job? = null
    /**
     * SupervisorJob keeps one failed check from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun check(api: AuthApiService, session: SessionManager.Session?): AccountSignal {
        if (session == null) return AccountSignal.Inconclusive
        // Strips an existing prefix so it is never doubled: both "abc" and "Bearer abc" become
        // "Bearer abc".
        val auth = "Bearer " + session.token.removePrefix("Bearer ").trim()

        val signal = try {
            val protected = api.getFriends(auth)
            if (!protected.isSuccessful) {
                AccountStatusPolicy.fromHttp(protected.code(), protected.errorText())
            } else {
                // A successful friends call is followed by a profile lookup for the ban flag.
                val profile = api.getUserProfile(auth, session.userId)
                if (profile.isSuccessful) {
                    val body = profile.body()
                    when {
                        body == null -> AccountSignal.Inconclusive
                        body.is_banned -> AccountSignal.Restricted(BanManager.Restriction.BANNED)
                        else -> AccountSignal.Active
                    }
                } else {
                    // Only a restriction is kept from a failed profile call; anything else is inconclusive.
                    AccountStatusPolicy.fromHttp(profile.code(), profile.errorText())
                        .let { if (it is AccountSignal.Restricted) it else AccountSignal.Inconclusive }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled check stops rather than being recorded as Inconclusive.
            throw e
        } catch (e: Exception) {
            // Transport or parsing failures are Inconclusive, never a rejection.
            AccountSignal.Inconclusive
        }

        // Applied even when Inconclusive; apply leaves state unchanged in that case.
        AccountStatusPolicy.apply(session.userId, signal, "status_check")
        return signal
    }

    /** Ignored while another check is in flight: a check never overlaps itself. */
    @Synchronized
    fun requestCheck(context: Context, api: () -> AuthApiService) {
        if (running?.isActive == true) return
        // Application context, so the launched job holds no reference to an Activity.
        val appContext = context.applicationContext
        running = scope.launch {
            check(api(), SessionManager.getSession(appContext))
        }
    }

    /**
     * Active or restricted resets to the base delay; any other outcome doubles
     * the previous delay, kept between BASE_MS and MAX_MS.
     */
    fun nextDelayMs(signal: AccountSignal, previousMs: Long): Long = when (signal) {
        // Example: 10s → 20s → 40s → 60s → 60s. A previous value of 0 gives 10s.
        AccountSignal.Active, is AccountSignal.Restricted -> BASE_MS
        else -> (previousMs * 2).coerceIn(BASE_MS, MAX_MS)
    }

    /**
     * A failure reading the body gives null, which matches no restriction code.
     */
    private fun Response<*>.errorText(): String? =
        runCatching { errorBody()?.string() }.getOrNull()
}
